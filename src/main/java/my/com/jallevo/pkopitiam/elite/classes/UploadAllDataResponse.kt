/*
 * Posts the given JSON to urlStr through HandlerApi and returns its string array unchanged.
 */
package my.com.jallevo.pkopitiam.elite.classes

import android.content.Context
import org.json.JSONObject

suspend fun uploadAllDataResponse(context: Context, urlStr:String, postData: JSONObject): Array<String> {

    return HandlerApi(null, context).httpPost(urlStr, postData)

}
