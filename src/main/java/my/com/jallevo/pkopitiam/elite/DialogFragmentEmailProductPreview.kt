/*
 * Shows a full-screen dialog that previews a report, passed in as JSON, as an HTML table and can
 * email it to the stall. newInstance stores the module name and JSON in the arguments.
 * onCreateView reads them back, loads settings and user rows from the POS database through
 * retrieveProfile, then calls generatePage to build htmlDocument and show it in the WebView.
 * sendMail reuses that same htmlDocument and stall_email: on a background coroutine it turns the
 * page into a PDF and sends it as an attachment under a plain-text body. Both fields are set
 * during view creation, before the send button can be pressed.
 */
package my.com.jallevo.pkopitiam.elite

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.database.Cursor
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.google.android.material.button.MaterialButton
import com.itextpdf.html2pdf.HtmlConverter

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Properties

import javax.activation.DataHandler
import javax.activation.DataSource
import javax.activation.FileDataSource
import javax.mail.AuthenticationFailedException
import javax.mail.Authenticator
import javax.mail.Message
import javax.mail.MessagingException
import javax.mail.PasswordAuthentication
import javax.mail.Session
import javax.mail.Transport
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import my.com.jallevo.pkopitiam.elite.classes.HandlerDatabase
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper

import org.json.JSONArray
import org.json.JSONObject

class DialogFragmentEmailProductPreview : DialogFragment() {
    internal lateinit var activity: Activity
    internal lateinit var context: Context
    private lateinit var closeButton: MaterialButton
    private lateinit var sendButton: MaterialButton
    private lateinit var webView:WebView
    /**
     * Built by generatePage and read again by sendMail, so the PDF and mail body match whatever
     * the preview last showed.
     */
    private var htmlDocument: String = ""
    private var module: String = ""
    /**
     * Expected to hold an "items" array; each element is itself an array whose index 0 is a row
     * type and whose indices 1 to 3 are the three column texts.
     */
    private var dataObject = JSONObject()
    private lateinit var handlerHelper: HandlerHelper
    private var userId: String = ""
    private var username: String = ""
    /**
     * This field and those below are filled by retrieveProfile from the first settings and user
     * rows; of them, sendMail reads only stall_email, as the recipient.
     */
    private var authorizePassword: String = ""
    private var serviceChargeApply: String = "NO"
    /**
     * Stays 0.0 unless the settings row's service charge flag is exactly "YES".
     */
    private var serviceChargePercentage: Double = 0.0
    private var taxApply: String = "NO"
    private var taxPercentage: Double = 0.0
    private var bluetoothPrinter: String = ""
    private var networkPrinterList: String = ""
    private var printNoOfCopies: Int = 1
    private var bluetoothPrintJobOrder: String = "NO"
    private var device_id: String = ""
    private var device_name: String = ""
    private var stall_id: String = ""
    private var stall_email: String = ""
    private var pos_ip_address: String = ""
    private var pos_port: String = ""
    private var paysys_ip_address: String = ""
    private var paysys_port: String = ""
    private var isRequiredSettlement: String = "YES"
    private var settlementNo: String = ""
    private var edcHostNo: String = ""
    private var edcTransactionTrace: String = ""
    private var edcAmount: String = ""
    private lateinit var moduleType: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.dialog_fragment_email_preview, null)
        view.setBackgroundColor(ContextCompat.getColor(requireContext(), android.R.color.transparent))

        // Kept as fields because the coroutine in sendMail uses them off the main thread, for file
        // paths, preferences and runOnUiThread.
        activity = requireActivity()
        context = requireContext()
        handlerHelper = HandlerHelper(activity, context)

        // Arguments override the fields set in newInstance, and each fallback is the field's
        // current value, so a missing key leaves that value alone; JSONObject parsing throws
        // JSONException if the stored string is malformed.
        arguments?.let {
            module = it.getString("module", module)
            dataObject = JSONObject(it.getString("dataObject", dataObject.toString()))
        }

        moduleType = view.findViewById(R.id.type)
        // For example, a module of "Sales" shows "(Sales)".
        moduleType.text = "(" + module + ")"

        closeButton  = view.findViewById(R.id.close_button)
        closeButton.setOnClickListener { dismiss() }

        sendButton  = view.findViewById(R.id.send_button)
        sendButton.setOnClickListener { sendMail() }

        webView  = view.findViewById(R.id.web_view)
        // Followed links load inside this WebView, and returning true marks the navigation as
        // handled here rather than passed to another app.
        webView.webViewClient = object:WebViewClient(){
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                view?.loadUrl(url.toString())
                return true
            }
        }

        // Runs before the page is shown so stall_email is already set when sendMail reads it.
        retrieveProfile()

        generatePage()

        return view
    }

    private fun retrieveProfile() {
        val posDbMgr: HandlerDatabase? = handlerHelper.getDatabase(getString(R.string.pos_db))
        val cursor: Cursor? = posDbMgr?.getData("select * from setting")
        cursor?.let {
            if(cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    device_id = cursor.getString(cursor.getColumnIndexOrThrow("DEVICE_ID"))
                    device_name = cursor.getString(cursor.getColumnIndexOrThrow("DEVICE_NAME"))
                    stall_id = cursor.getString(cursor.getColumnIndexOrThrow("STALL_ID"))
                    stall_email = cursor.getString(cursor.getColumnIndexOrThrow("STALL_EMAIL"))
                    taxApply = cursor.getString(cursor.getColumnIndexOrThrow("STALL_TAX_APPLIED"))
                    // The comparison is case-sensitive, so "yes" leaves taxPercentage at 0.0 and
                    // the percentage column is not read.
                    if(taxApply == "YES") {
                        taxPercentage = cursor.getString(cursor.getColumnIndexOrThrow("STALL_TAX_PERCENTAGE")).toDouble()
                    }
                    serviceChargeApply = cursor.getString(cursor.getColumnIndexOrThrow("STALL_SC_APPLIED"))
                    if(serviceChargeApply == "YES") {
                        serviceChargePercentage = cursor.getString(cursor.getColumnIndexOrThrow("STALL_SC_PERCENTAGE")).toDouble()
                    }
                    authorizePassword = cursor.getString(cursor.getColumnIndexOrThrow("STALL_AUTHORIZE_PASSWORD"))
                    bluetoothPrinter = cursor.getString(cursor.getColumnIndexOrThrow("BLUETOOTH_PRINTER"))
                    networkPrinterList = cursor.getString(cursor.getColumnIndexOrThrow("NETWORK_PRINTER_LIST"))
                    bluetoothPrintJobOrder = cursor.getString(cursor.getColumnIndexOrThrow("BLUETOOTH_PRINT_JOB_ORDER"))
                    printNoOfCopies = cursor.getString(cursor.getColumnIndexOrThrow("PRINT_NO_OF_COPIES")).toInt()
                    pos_ip_address = cursor.getString(cursor.getColumnIndexOrThrow("POS_IP_ADDRESS"))
                    pos_port = cursor.getString(cursor.getColumnIndexOrThrow("POS_PORT"))
                    paysys_ip_address = cursor.getString(cursor.getColumnIndexOrThrow("PAYSYS_IP_ADDRESS"))
                    paysys_port = cursor.getString(cursor.getColumnIndexOrThrow("PAYSYS_PORT"))
                }
            }
            // Closed whether or not a row was read, before the second query opens its own cursor.
            cursor.close()
        }

        val userCursor: Cursor? = posDbMgr?.getData("select * from user")
        userCursor?.let {
            if(userCursor.count > 0) {
                if (userCursor.moveToFirst()) {
                    userId = userCursor.getString(userCursor.getColumnIndexOrThrow("USER_ID"))
                    username = userCursor.getString(userCursor.getColumnIndexOrThrow("NAME"))
                }
            }
            userCursor.close()
        }
        // Closed under the same resource name it was opened with, after both cursors are done.
        handlerHelper.closeDatabase(getString(R.string.pos_db))
    }

    /**
     * Rebuilds htmlDocument from scratch and loads it into the WebView. Only the "items" key is
     * rendered; other keys are skipped, and an empty items array yields a page with an empty body.
     * Each row's type string picks a style, and rows with any other type add nothing. A row that
     * is not an array, or that has fewer than four entries, makes getJSONArray or getString throw
     * JSONException.
     */
    private fun generatePage() {
        lateinit var dataArray: JSONArray
        lateinit var detailArray: JSONArray

        // Resetting first means a second call replaces the page instead of appending to it.
        htmlDocument = ""
        htmlDocument += "<!DOCTYPE html>"
        htmlDocument += "<html>"
        htmlDocument += "<body>"
        for(key in dataObject.keys()) {
            if(key == "items") {
                dataArray = dataObject.getJSONArray(key)
                if(dataArray.length() > 0) {
                    htmlDocument += "<br>"
                    htmlDocument += "<br>"
                    htmlDocument += "<table style='width:100%' border-collapse: collapse; border: 1px solid black; border: 1px solid;>"
                    for(i in 0 until dataArray.length()) {
                        detailArray = dataArray.getJSONArray(i)
                        // Header rows get the shaded background, with the first cell left-aligned
                        // and the other two right-aligned.
                        if(detailArray.getString(0) == "HEADER") {
                            htmlDocument += "<tr style='background-color:#90A4AE; border-collapse: collapse;'>"
                            htmlDocument += "<th style='border-collapse: collapse; border: 1px solid black; text-align:left; padding: 3px; margin:0px;'>" + detailArray.getString(1) + "</th>"
                            htmlDocument += "<th style='border-collapse: collapse; border: 1px solid black; text-align:right; padding: 3px; margin:0px;'>" + detailArray.getString(2) + "</th>"
                            htmlDocument += "<th style='border-collapse: collapse; border: 1px solid black; text-align:right; padding: 3px; margin:0px;'>" + detailArray.getString(3) + "</th>"
                            htmlDocument += "</tr>"
                        } else if(detailArray.getString(0) == "CATEGORY") {
                            htmlDocument += "<tr style='background-color:#D3D3D3; border-collapse: collapse;'>"
                            htmlDocument += "<td style='border-collapse: collapse; border: 1px solid black; text-align:left; padding: 3px; margin:0px;'  colspan='3'>" + detailArray.getString(1) + "</th>"
                            htmlDocument += "</tr>"
                        } else if(detailArray.getString(0) == "PRODUCT") {
                            htmlDocument += "<tr style='border-collapse: collapse;'>"
                            htmlDocument += "<td style='border-collapse: collapse; border: 1px solid black; padding: 3px; margin:0px;'>" + detailArray.getString(1) + "</th>"
                            htmlDocument += "<td style='border-collapse: collapse; border: 1px solid black; padding: 3px; margin:0px; color:gray; text-align:right;'>" + detailArray.getString(2) + "</th>"
                            htmlDocument += "<td style='border-collapse: collapse; border: 1px solid black; padding: 3px; margin:0px; color:gray; text-align:right;'>" + detailArray.getString(3) + "</th>"
                            htmlDocument += "</tr>"
                        } else if(detailArray.getString(0) == "VARIATION") {
                            htmlDocument += "<tr style='border-collapse: collapse;'>"
                            htmlDocument += "<td style='border-collapse: collapse; border: 1px solid black; padding: 3px; margin:0px; font-size:0.9rem; color:gray;'>" + detailArray.getString(1) + "</th>"
                            htmlDocument += "<td style='border-collapse: collapse; border: 1px solid black; padding: 3px; margin:0px; text-align:right; font-size:0.9rem; color:gray;'>" + detailArray.getString(2) + "</th>"
                            htmlDocument += "<td style='border-collapse: collapse; border: 1px solid black; padding: 3px; margin:0px; text-align:right; font-size:0.9rem; color:gray;'>" + detailArray.getString(3) + "</th>"
                            htmlDocument += "</tr>"
                        } else if(detailArray.getString(0) == "SUBTOTAL") {
                            htmlDocument += "<tr style='border-collapse: collapse;'>"
                            htmlDocument += "<td style='border-collapse: collapse; border: 1px solid black; padding: 3px; margin:0px;'><strong>" + detailArray.getString(1) + "</strong></th>"
                            htmlDocument += "<td style='border-collapse: collapse; border: 1px solid black; padding: 3px; margin:0px; text-align:right;'><strong>" + detailArray.getString(2) + "</strong></th>"
                            htmlDocument += "<td style='border-collapse: collapse; border: 1px solid black; padding: 3px; margin:0px; text-align:right;'><strong>" + detailArray.getString(3) + "</strong></th>"
                            htmlDocument += "</tr>"
                        } else if(detailArray.getString(0) == "TOTAL") {
                            htmlDocument += "<tr style='background-color:#90A4AE; border-collapse: collapse;'>"
                            htmlDocument += "<td style='border-collapse: collapse; border: 1px solid black; padding: 3px; margin:0px;'><strong>" + detailArray.getString(1) + "</strong></th>"
                            htmlDocument += "<td style='border-collapse: collapse; border: 1px solid black; padding: 3px; margin:0px; text-align:right;'><strong>" + detailArray.getString(2) + "</strong></th>"
                            htmlDocument += "<td style='border-collapse: collapse; border: 1px solid black; padding: 3px; margin:0px; text-align:right;'><strong>" + detailArray.getString(3) + "</strong></th>"
                            htmlDocument += "</tr>"
                        }
                    }
                    htmlDocument += "</table>"

                }
            }
        }
        htmlDocument += "</body>"
        htmlDocument += "</html>"

        // A null base URL leaves relative links with no base; the HTML string is handed over as
        // UTF-8 text.
        webView.loadDataWithBaseURL(null,
            htmlDocument, "text/HTML", "UTF-8",
            null)
    }

    /**
     * Shows a blocking progress dialog, then does the slow work on the IO dispatcher. It writes
     * the PDF, reads sender credentials, builds a two-part MIME message and sends it over SMTP.
     * Every exit path dismisses the progress dialog and shows a Toast through
     * activity.runOnUiThread, since both must be touched on the main thread.
     */
    private fun sendMail() {
        val dialogA = Dialog(context,R.style.RoundedCornersDialog)
        dialogA.setContentView(R.layout.dialog_email_sending)
        dialogA.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // This progress dialog cannot be cancelled and is dismissed only in the success and
        // failure branches.
        dialogA.setCancelable(false)
        dialogA.show()

        val lifeCycleScope = CoroutineScope(Dispatchers.IO)
        lifeCycleScope.launch(Dispatchers.IO) {
            val file = File(context.getFilesDir().toString() + "/PDF")
            // filesDir already exists, so mkdir only needs to create the PDF folder inside it.
            if (!file.exists()) {
                Log.d("File", "Not Exist PDF")
                file.mkdir()
            }
            // The fixed name means each send overwrites the previous attachment file.
            val fileName = "Attachment_report.pdf"
            val fileFullPath = file.absolutePath + "/" + fileName

            try {
                // use closes the stream even if conversion throws; a failure ends the coroutine
                // through return@launch before any mail is attempted.
                FileOutputStream(fileFullPath).use { HtmlConverter.convertToPdf(htmlDocument, it) }
            } catch (e: Exception) {
                e.printStackTrace()
                activity.runOnUiThread(java.lang.Runnable {
                    dialogA.dismiss()
                    Toast.makeText(
                        context,
                        "Email sending failed. Please try again.",
                        Toast.LENGTH_SHORT
                    ).show()
                })
                return@launch
            }

            // InternetAddress.parse below is called with strict set to false, so this setting may
            // hold a comma-separated list of addresses.
            val emailTo: String = stall_email
            // The sender account General Setting saved, or the built-in one until then.
            val sharedPreference = context.getSharedPreferences("GENERAL_SETTING", Context.MODE_PRIVATE)
            // The !! holds because getString with a non-null default returns that default when the
            // key is absent.
            val emailFrom: String = sharedPreference.getString("sender_email", context.getString(R.string.pcloud_email))!!
            val emailFromPass: String = sharedPreference.getString("sender_email_pass", context.getString(R.string.pcloud_email_pass))!!

            // Port 587 with starttls enabled means the connection starts in plain text and is
            // upgraded to TLS before login; mail.smtp.auth makes the transport ask the
            // Authenticator below for credentials.
            val host = "smtp.gmail.com"
            val port = "587"

            val props = Properties()
            props.put("mail.smtp.auth", "true")
            props.put("mail.smtp.starttls.enable", "true")
            props.put("mail.smtp.host", host)
            props.put("mail.smtp.port", port)

            // The Authenticator returns the sender address and password read above whenever the
            // transport needs to log in.
            val session = Session.getDefaultInstance(props,
                    object : Authenticator() {
                        override fun getPasswordAuthentication(): PasswordAuthentication {
                            return PasswordAuthentication(emailFrom, emailFromPass)
                        }
                    })

            try {
                val mimeMessage = MimeMessage(session)
                mimeMessage.setFrom(InternetAddress(emailFrom))
                mimeMessage.setRecipients(
                    Message.RecipientType.TO,
                    InternetAddress.parse(emailTo, false)
                )
                val messageBodyPart = MimeBodyPart()
                // Html.fromHtml strips the markup, so the body carries the table as plain text
                // while the formatted table travels in the PDF.
                messageBodyPart.setText(Html.fromHtml(htmlDocument, Html.FROM_HTML_MODE_LEGACY).toString())
                val multipart = MimeMultipart()
                multipart.addBodyPart(messageBodyPart)
                val attachmentBodyPart = MimeBodyPart()
                val source: DataSource = FileDataSource(fileFullPath)
                // The pattern uses the device's default time zone and locale.
                val sdf = SimpleDateFormat("yyyy-MM-dd")
                val currentDateandTime = sdf.format(Date())
                attachmentBodyPart.setDataHandler(DataHandler(source))
                // The attachment is named from the module, " Report ", today's date as yyyy-MM-dd
                // and ".pdf".
                attachmentBodyPart.setFileName(module + " Report " + currentDateandTime + ".pdf")
                multipart.addBodyPart(attachmentBodyPart)
                mimeMessage.setContent(multipart)
                // For example a module of "Sales" gives the subject "Sales Report".
                mimeMessage.setSubject(module + " Report")
                mimeMessage.sentDate = Date()

                try {
                    // The inner finally closes the transport even when connect or sendMessage
                    // throws, and the success Toast runs only if sending returned normally.
                    val smtpTransport: Transport = session.getTransport("smtp")
                    try {
                        smtpTransport.connect()
                        smtpTransport.sendMessage(mimeMessage, mimeMessage.allRecipients)
                    } finally {
                        smtpTransport.close()
                    }
                    activity.runOnUiThread(java.lang.Runnable {
                        dialogA.dismiss()
                        Toast.makeText(context, "Email sent", Toast.LENGTH_SHORT).show()
                    })
                } catch (e: AuthenticationFailedException) {
                    e.printStackTrace()
                    activity.runOnUiThread(java.lang.Runnable {
                        dialogA.dismiss()
                        Toast.makeText(
                            context,
                            "Email authentication failed. Please try again.",
                            Toast.LENGTH_SHORT
                        ).show()
                    })
                }
            } catch (e: MessagingException) {
                e.printStackTrace()
                activity.runOnUiThread(java.lang.Runnable {
                    dialogA.dismiss()
                    Toast.makeText(
                        context,
                        "Email sending failed. Please try again.",
                        Toast.LENGTH_SHORT
                    ).show()
                })
            }
        }
    }

    /**
     * Both the dialog and the fragment are marked non-cancellable, so back presses and outside
     * touches do not close it; only the close button's dismiss does. The transparent window
     * background lets the layout's own shape show, and the window fills the screen and slides in.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog =  Dialog(requireContext(), this.theme)
        dialog.setCancelable(false)
        this.isCancelable = false
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog.window!!.attributes.windowAnimations = R.style.DialogSlideInRight
        return dialog
    }

    /**
     * Sets the full-screen size again once the dialog is starting, after its content view is
     * attached.
     */
    override fun onStart() {
        super.onStart()
        dialog?.let {
            val width = ViewGroup.LayoutParams.MATCH_PARENT
            val height = ViewGroup.LayoutParams.MATCH_PARENT
            it.window!!.setLayout(width, height)
        }
    }

    companion object {
        /**
         * module and dataObject are assigned to fields and kept in the arguments, which
         * onCreateView reads for the title and the page.
         */
        fun newInstance(module: String, dataObject: JSONObject): DialogFragmentEmailProductPreview {
            val f = DialogFragmentEmailProductPreview()

            f.module = module
            f.dataObject = dataObject
            val args = Bundle()
            args.putString("module", module)
            // A Bundle cannot hold a JSONObject, so it is stored as its JSON text and parsed back
            // in onCreateView.
            args.putString("dataObject", dataObject.toString())
            f.arguments = args
            return f
        }
    }
}
