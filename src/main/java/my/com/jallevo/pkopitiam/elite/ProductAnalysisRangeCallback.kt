package my.com.jallevo.pkopitiam.elite

import androidx.core.util.Pair
import java.text.SimpleDateFormat
import java.util.Date

internal class ProductAnalysisRangeCallback (private val analysis:ChildFragmentReportProductAnalysis) : (Pair<Long, Long>) -> Unit {

    override fun invoke(p1: Pair<Long, Long>) {
        // A null end makes !! throw. Both ends are formatted as yyyy-MM-dd in the default time
        // zone.
        val startDate = Date(p1.first!!)
        val endDate = Date (p1.second!!)
        val format = SimpleDateFormat("yyyy-MM-dd")

        analysis.searchDateStart = format.format(startDate)
        analysis.searchDateEnd = format.format(endDate)

        analysis.dateRange.setText("From ${analysis.searchDateStart} Until ${analysis.searchDateEnd}")
        analysis.retrieveInvoice()
    }
}
