package android.print

import android.content.Context
import java.io.File

// Placeholder until the PDF writer is written.
class HandlerPdf {
    companion object {
        fun newInstance(): HandlerPdf = HandlerPdf()
    }

    fun convert(context: Context?, html: String, file: File) {
    }
}
