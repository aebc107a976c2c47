package my.com.jallevo.pkopitiam.elite

import androidx.core.util.Pair
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

internal class ProductAnalysisRangeCallback (private val analysis:ChildFragmentReportProductAnalysis) : (Pair<Long, Long>) -> Unit {

    override fun invoke(p1: Pair<Long, Long>) {
        // A null end makes !! throw. The picker hands back UTC midnight, so both ends are
        // formatted as yyyy-MM-dd in UTC.
        val startDate = Date(p1.first!!)
        val endDate = Date (p1.second!!)
        val format = SimpleDateFormat("yyyy-MM-dd")
        format.timeZone = TimeZone.getTimeZone("UTC")

        analysis.searchDateStart = format.format(startDate)
        analysis.searchDateEnd = format.format(endDate)

        analysis.dateRange.setText("From ${analysis.searchDateStart} Until ${analysis.searchDateEnd}")
        analysis.retrieveInvoice()
    }
}
