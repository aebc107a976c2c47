package my.com.jallevo.pkopitiam.elite

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Formats the picked millis in the default time zone, so UTC midnight may show the previous day.
 */
internal class DailySummaryDateCallback (private val summary:ChildFragmentReportDailySummary ) : (Long) -> Unit {

    override fun invoke(p1: Long) {
        val dateFormatter = SimpleDateFormat("yyyy-MM-dd")
        summary.selectedDateStr = dateFormatter.format(Date(p1))
        summary.selectedDate.setText(summary.selectedDateStr)

        summary.retrieveInvoice()
    }
}
