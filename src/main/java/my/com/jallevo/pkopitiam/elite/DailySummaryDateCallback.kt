package my.com.jallevo.pkopitiam.elite

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

/**
 * Formats the picked millis, which the picker gives as UTC midnight, in UTC.
 */
internal class DailySummaryDateCallback (private val summary:ChildFragmentReportDailySummary ) : (Long) -> Unit {

    override fun invoke(p1: Long) {
        val dateFormatter = SimpleDateFormat("yyyy-MM-dd")
        dateFormatter.timeZone = TimeZone.getTimeZone("UTC")
        summary.selectedDateStr = dateFormatter.format(Date(p1))
        summary.selectedDate.setText(summary.selectedDateStr)

        summary.retrieveInvoice()
    }
}
