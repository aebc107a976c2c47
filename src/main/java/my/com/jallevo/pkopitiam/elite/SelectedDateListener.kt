/*
 * Callback that turns a picked time in milliseconds into a yyyy-MM-dd string, stores it on the
 * cloud sync object and shows it.
 */
package my.com.jallevo.pkopitiam.elite

import java.text.SimpleDateFormat
import java.util.Date

class SelectedDateListener(private val cloudSync: ChildFragmentCloudSyncNew) :
    (Long) -> Unit {
    override fun invoke(timeMillis: Long) {
        val dateFormatter = SimpleDateFormat("yyyy-MM-dd")
        cloudSync.selectedDateStr = dateFormatter.format(Date(timeMillis))
        cloudSync.selectedDate.setText(cloudSync.selectedDateStr)
    }
}
