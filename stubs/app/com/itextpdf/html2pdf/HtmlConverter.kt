/*
 * Stand-in for iText pdfHTML's HtmlConverter (AGPL or a paid licence, not used here), with the one
 * member the app calls: convertToPdf(String, OutputStream). It reads the HTML as a browser does
 * (jsoup, MIT) and has openhtmltopdf (LGPL, on Apache PDFBox) write the PDF. As the original does,
 * it closes the stream once the PDF is written.
 */
package com.itextpdf.html2pdf

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder
import org.jsoup.Jsoup
import org.jsoup.helper.W3CDom
import java.io.OutputStream

object HtmlConverter {
    @JvmStatic
    fun convertToPdf(html: String, pdfStream: OutputStream) {
        pdfStream.use {
            PdfRendererBuilder()
                .useFastMode()
                .withW3cDocument(W3CDom().fromJsoup(Jsoup.parse(html)), "")
                .toStream(it)
                .run()
        }
    }
}
