package com.itextpdf.html2pdf

import java.io.OutputStream

// Placeholder until the stand-in is written.
object HtmlConverter {
    @JvmStatic
    fun convertToPdf(html: String, outputStream: OutputStream) {
    }
}
