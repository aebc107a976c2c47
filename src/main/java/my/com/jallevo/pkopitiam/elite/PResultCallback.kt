/*
 * Delivers a result back to a caller as a string, a string list or a string map.
 */
package my.com.jallevo.pkopitiam.elite

import java.util.ArrayList
import java.util.HashMap

interface PResultCallback {

    fun sendResultValue(value: String)
    fun sendResultValue(value: ArrayList<String>)
    fun sendResultValue(value: HashMap<String, String>)
}
