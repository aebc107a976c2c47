package android.print

import android.content.Context
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.File
import java.util.concurrent.CountDownLatch

/**
 * Writes an HTML page to a PDF file through the print path of a WebView. It sits in android.print
 * because the layout and write callbacks of PrintDocumentAdapter can only be made from this package.
 */
class HandlerPdf {
    companion object {
        /**
         * How long convert waits for the page to load and print before it gives up.
         */
        const val TIMEOUT_MS = 30000L

        fun newInstance(): HandlerPdf = HandlerPdf()
    }

    /**
     * Loads html in an off-screen WebView on the main thread and prints it to file. It is called off
     * the main thread and returns once the file is written, once the print has failed, or after
     * TIMEOUT_MS.
     */
    fun convert(context: Context, html: String, file: File) {
        val done = CountDownLatch(1)
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            val webView = WebView(context)
            webView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String?) {
                    print(view.createPrintDocumentAdapter("Report"), file) { done.countDown() }
                }
            }
            webView.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8", null)
            handler.postDelayed({ done.countDown() }, TIMEOUT_MS)
        }
        done.await()
    }

    /**
     * Lays the document out on A4 and writes every page to file, then calls finished.
     */
    private fun print(adapter: PrintDocumentAdapter, file: File, finished: () -> Unit) {
        val attributes = PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("pdf", "pdf", 600, 600))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .build()

        adapter.onStart()
        adapter.onLayout(null, attributes, null, object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) {
                val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE
                        or ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE)
                adapter.onWrite(arrayOf(PageRange.ALL_PAGES), descriptor, CancellationSignal(),
                    object : PrintDocumentAdapter.WriteResultCallback() {
                        override fun onWriteFinished(pages: Array<PageRange>) = end()
                        override fun onWriteFailed(error: CharSequence?) = end()
                        override fun onWriteCancelled() = end()

                        private fun end() {
                            descriptor.close()
                            adapter.onFinish()
                            finished()
                        }
                    })
            }

            override fun onLayoutFailed(error: CharSequence?) {
                adapter.onFinish()
                finished()
            }

            override fun onLayoutCancelled() {
                adapter.onFinish()
                finished()
            }
        }, null)
    }
}
