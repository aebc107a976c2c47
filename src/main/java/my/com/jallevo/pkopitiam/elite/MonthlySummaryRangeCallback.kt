/*
 * Turns a picked start and end millis pair into two yyyy-MM-dd strings. It stores both on the
 * monthly summary fragment, shows them in its date range field, then reloads invoices.
 */
package my.com.jallevo.pkopitiam.elite

import androidx.core.util.Pair
import java.text.SimpleDateFormat
import java.util.Date

internal class MonthlySummaryRangeCallback(private val summary:ChildFragmentReportMonthlySummary) : (Pair<Long, Long>) -> Unit {
    
        override fun invoke(p1: Pair<Long, Long>) {
            val startDate = Date(p1.first!!)
            val endDate = Date (p1.second!!)
            val format = SimpleDateFormat("yyyy-MM-dd")
    
            summary.searchDateStart = format.format(startDate)
            summary.searchDateEnd = format.format(endDate)
    
            summary.dateRange.setText("From ${summary.searchDateStart} Until ${summary.searchDateEnd}")
            // Runs only after both search dates are set, so the reload uses the new range.
            summary.retrieveInvoice()
        }
    }
