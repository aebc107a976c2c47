/*
 * Sends HTTP GET and POST requests with HttpURLConnection and reports each result as a two-element
 * string array: index 0 holds "YES" or "NO", and index 1 holds the response body or an empty
 * string. Both methods take the same path: they set up the connection, read the status code, treat
 * anything other than 200 as failure, and then read the whole body as text. Any Exception raised
 * along the way is caught and turned into the "NO" result instead of being thrown, so callers
 * check index 0 rather than catching.
 */
package my.com.jallevo.pkopitiam.elite.classes

import android.app.Activity
import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class HandlerApi(var activity: Activity? = null, var context: Context){

    /**
     * Returns ["YES", body] only when the status is 200 and the body can be read; for example, a
     * 404 yields ["NO", ""].
     */
    suspend fun httpGet(urlStr: String): Array<String> {

        Log.d("Data", "Run")
        // Starts as two empty strings, and every exit path sets both slots before returning.
        var data: Array<String> = Array(2) { "" }

        try {
            val url = URL(urlStr)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json")
            // The read timeout is 300000 ms, which is five minutes; no connect timeout is set, so
            // the connection default applies.
            conn.readTimeout = 300000
            conn.doOutput = false
            conn.doInput = true

            // Reading responseCode opens the connection and sends the request, so the status check
            // below sees the server's answer.
            Log.d("Data", "Response: " + conn.responseCode)

            if (conn.responseCode != 200) {
                Log.d("Data", "Connection Error")
                data[0] = "NO"
                data[1] = ""
                conn.disconnect()
                return data
            }

            try {
                val `is` = DataInputStream(conn.inputStream)
                // readText loads the entire body into memory as one string using the platform
                // default charset, and use closes the reader chain afterwards.
                val str = BufferedReader(InputStreamReader(`is`)).use { it.readText() }

                conn.disconnect()
                `is`.close()

                Log.d("Data 1", str)

                data[0] = "YES"
                data[1] = str
            } catch (e: Exception) {
                Log.d("Data", "Exception 1")
                e.printStackTrace()

                data[0] = "NO"
                data[1] = ""
                return data
            } finally {
                // Runs after both the success path and the inner catch, so the connection is
                // released on either branch.
                conn.disconnect()
            }
        } catch (e: Exception) {
            Log.d("Data", "Exception 2")
            e.printStackTrace()

            data[0] = "NO"
            data[1] = ""
            return data
        }

        return data
    }


    /**
     * Follows the same result contract as httpGet; the JSON body is sent as UTF-8 bytes before the
     * status is read.
     */
    suspend fun httpPost(urlStr: String, postData: JSONObject): Array<String> {

        Log.d("Data", "Run")
        Log.w("DATA", postData.toString())
        var data: Array<String> = Array(2) { "" }

        try {
            val url = URL(urlStr)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json")
            conn.readTimeout = 300000
            conn.doOutput = true
            conn.doInput = true

            // With doOutput set, getting outputStream commits the request as a POST, so the body
            // has to be written and closed before responseCode is read.
            val dataOutputStream = DataOutputStream(conn.outputStream)
            // Serialization and writing run on the IO dispatcher, and the calling coroutine
            // suspends until the stream is closed.
            withContext(Dispatchers.IO) {
                val postDataBytes = postData.toString().toByteArray(Charset.forName("UTF-8"))
                dataOutputStream.write(postDataBytes)
                dataOutputStream.flush()
                dataOutputStream.close()
            }

            Log.d("Data", "Response: " + conn.responseCode)

            if (conn.responseCode != 200) {
                Log.d("Data", "Connection Error")
                data[0] = "NO"
                data[1] = ""
                conn.disconnect()
                return data
            }

            try {
                val `is` = DataInputStream(conn.inputStream)
                val str = BufferedReader(InputStreamReader(`is`)).use { it.readText() }

                conn.disconnect()
                `is`.close()

                Log.d("Data 1", str)

                data[0] = "YES"
                data[1] = str
            } catch (e: Exception) {
                Log.d("Data", "Exception 1")
                e.printStackTrace()

                data[0] = "NO"
                data[1] = ""
                return data
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            Log.d("Data", "Exception 2")
            e.printStackTrace()

            data[0] = "NO"
            data[1] = ""
            return data
        }

        return data
    }

}
