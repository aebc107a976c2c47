package my.com.jallevo.pkopitiam.elite.classes

import android.app.Activity
import android.content.Context
import android.os.Environment
import android.view.View
import android.view.inputmethod.InputMethodManager
import java.security.MessageDigest
import java.util.Calendar
import java.util.Date

/**
 * Small helpers shared by the screens: password hashes, date shifts, sizes and cash rounding.
 */
class HandlerUtilities(var activity: Activity, var context: Context) {

    /**
     * The MD5 of the text as 32 lowercase hex digits, the form the users.json passwords and
     * STALL_AUTHORIZE_PASSWORD are stored in.
     */
    fun md5(text: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { String.format("%02x", it) }
    }

    fun hideKeyboardFrom(view: View) {
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun addDays(date: Date?, days: Int): Date? {
        if (date == null) return null
        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar.add(Calendar.DATE, days)
        return calendar.time
    }

    fun minusDays(date: Date?, days: Int): Date? {
        return addDays(date, -days)
    }

    /**
     * A byte count in the largest unit that keeps it at 1 or more, e.g. 1536 gives "1.50 KB".
     */
    fun formatSize(size: Long): String {
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        var value = size.toDouble()
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return String.format("%.2f %s", value, units[unit])
    }

    fun externalMemoryAvailable(): Boolean {
        return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
    }

    /**
     * Rounds to the nearest 5 cents, the smallest coin: 19.72 gives 19.70 and 19.73 gives 19.75.
     */
    fun roundingCent(amount: Double): Double {
        val cents = Math.round(amount * 100)
        return Math.round(cents / 5.0) * 5 / 100.0
    }
}
