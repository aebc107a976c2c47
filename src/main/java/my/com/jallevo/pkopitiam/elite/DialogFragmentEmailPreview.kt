/*
 * Shows a full-screen dialog that turns a report JSON object into an HTML page, previews it in a
 * WebView and emails it to the stall address. newInstance puts the module name and JSON into the
 * arguments. onCreateView reads them back, loads settings and user rows from the local database
 * through retrieveProfile, and then builds and shows the page with generatePage. The send button
 * runs sendMail on an IO coroutine. It writes the same htmlDocument to a PDF and sends it over
 * SMTP as a text body plus that PDF. Each handled result closes the progress dialog and shows a
 * toast on the UI thread.
 */
package my.com.jallevo.pkopitiam.elite

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Environment
import android.print.HandlerPdf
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

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Properties

import javax.activation.DataHandler
import javax.activation.DataSource
import javax.activation.FileDataSource
import javax.mail.AuthenticationFailedException
import javax.mail.Authenticator
import javax.mail.BodyPart
import javax.mail.Message
import javax.mail.MessagingException
import javax.mail.Multipart
import javax.mail.PasswordAuthentication
import javax.mail.Session
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper

import org.json.JSONObject

class DialogFragmentEmailPreview : DialogFragment()
{
    /**
     * Set in onCreateView and read later from the background coroutine in sendMail, where
     * runOnUiThread posts the result back to the main thread.
     */
    internal lateinit var activity: Activity
    internal lateinit var context: Context

    private lateinit var handlerHelper: HandlerHelper

    private lateinit var moduleType: TextView
    private lateinit var closeButton: MaterialButton
    private lateinit var sendButton: MaterialButton
    private lateinit var webView: WebView

    /**
     * Filled by generatePage and read by sendMail for both the PDF and the plain-text mail body,
     * so the mail matches what the preview last showed.
     */
    private var htmlDocument: String = ""
    /**
     * Used as the title in parentheses, as the mail subject and as the start of the attachment
     * name.
     */
    private var module: String = ""

    /**
     * Each top-level key is one part of the page: "users" and "breakdown" hold arrays of objects
     * that become tables, and any other key becomes one label and value line.
     */
    private var dataObject: JSONObject = JSONObject()

    private var userId: String = ""

    private var username: String = ""

    private var authorizePassword: String = ""
    /**
     * Stays "NO" unless a settings row is read; the matching percentage is parsed only when the
     * flag is exactly "YES".
     */
    private var serviceChargeApply: String = "NO"
    private var taxApply: String = "NO"

    private var serviceChargePercentage: Double = 0.toDouble()
    private var taxPercentage: Double = 0.toDouble()

    private var bluetoothPrinter: String = ""
    private var networkPrinterList: String = ""
    /**
     * Parsed with toInt, so a non-numeric PRINT_NO_OF_COPIES value throws NumberFormatException
     * while the view is being created.
     */
    private var printNoOfCopies: Int = 1
    private var bluetoothPrintJobOrder: String = "NO"

    private var device_id: String = ""
    private var device_name: String = ""
    private var stall_id: String = ""
    /**
     * Recipient address for sendMail, taken from the STALL_EMAIL column; it stays empty if no
     * settings row is found.
     */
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

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        // Inflated without a parent; the transparent background lets the dialog window's
        // transparent drawable show around the layout.
        val rootView = inflater.inflate(R.layout.dialog_fragment_email_preview, null)
        rootView.setBackgroundColor(ContextCompat.getColor(requireContext(), android.R.color.transparent))

        // These must be assigned before retrieveProfile, because HandlerHelper is built from them
        // and sendMail uses them later.
        activity = requireActivity()
        context = requireContext()
        handlerHelper = HandlerHelper(activity, context)

        // Argument values replace the fields; a missing key keeps the current value as the
        // default. The JSON is parsed again from its string form, and a malformed string throws
        // JSONException.
        arguments?.let {
            module = it.getString("module", module)
            dataObject = JSONObject(it.getString("dataObject", dataObject.toString()))
        }

        moduleType = rootView.findViewById(R.id.type)
        // For example, module "Sales" shows as "(Sales)".
        moduleType.text = "(" + module + ")"

        closeButton = rootView.findViewById(R.id.close_button)
        closeButton.setOnClickListener { this.dismiss() }

        sendButton = rootView.findViewById(R.id.send_button)
        sendButton.setOnClickListener { sendMail() }

        webView = rootView.findViewById(R.id.web_view)
        // With a WebViewClient set, links in the page load inside this WebView instead of being
        // handed to another app.
        webView.webViewClient = object : WebViewClient() {}

        retrieveProfile()
        // Runs last because it loads into webView, which must already be found above.
        generatePage()

        return rootView
    }

    private fun retrieveProfile()
    {
        // getDatabase may give null; the safe calls then skip both queries and every profile field
        // keeps its default.
        val posDB = handlerHelper.getDatabase(getString(R.string.pos_db))
        var checkCursor = posDB?.getData("select * from setting")

        if (checkCursor != null) {
            // Only the first row is read; an empty table leaves the defaults in place.
            if ((checkCursor.count > 0) && checkCursor.moveToFirst()) {
                device_id = checkCursor.getString(checkCursor.getColumnIndexOrThrow("DEVICE_ID"))
                device_name = checkCursor.getString(checkCursor.getColumnIndexOrThrow("DEVICE_NAME"))
                stall_id = checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_ID"))
                stall_email =
                    checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_EMAIL"))

                taxApply =
                    checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_TAX_APPLIED"))
                if (taxApply == "YES") {
                    taxPercentage =
                        checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_TAX_PERCENTAGE"))
                            .toDouble()
                }

                serviceChargeApply =
                    checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_SC_APPLIED"))
                if (serviceChargeApply == "YES") {
                    serviceChargePercentage =
                        checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_SC_PERCENTAGE"))
                            .toDouble()
                }

                authorizePassword =
                    checkCursor.getString(checkCursor.getColumnIndexOrThrow("STALL_AUTHORIZE_PASSWORD"))

                bluetoothPrinter =
                    checkCursor.getString(checkCursor.getColumnIndexOrThrow("BLUETOOTH_PRINTER"))
                networkPrinterList =
                    checkCursor.getString(checkCursor.getColumnIndexOrThrow("NETWORK_PRINTER_LIST"))

                bluetoothPrintJobOrder =
                    checkCursor.getString(checkCursor.getColumnIndexOrThrow("BLUETOOTH_PRINT_JOB_ORDER"))

                printNoOfCopies =
                    checkCursor.getString(checkCursor.getColumnIndexOrThrow("PRINT_NO_OF_COPIES"))
                        .toInt()

                pos_ip_address =
                    checkCursor.getString(checkCursor.getColumnIndexOrThrow("POS_IP_ADDRESS"))
                pos_port =
                    checkCursor.getString(checkCursor.getColumnIndexOrThrow("POS_PORT"))

                paysys_ip_address =
                    checkCursor.getString(checkCursor.getColumnIndexOrThrow("PAYSYS_IP_ADDRESS"))
                paysys_port =
                    checkCursor.getString(checkCursor.getColumnIndexOrThrow("PAYSYS_PORT"))
            }
            // Closed whether or not a row was read, before the cursor variable is reused for the
            // user query.
            checkCursor.close()
        }

        // Same one-row pattern as the settings query: USER_ID and NAME come from the first user
        // row only.
        checkCursor = posDB?.getData("select * from user")
        if (checkCursor != null) {
            if ((checkCursor.count > 0) && checkCursor.moveToFirst()) {
                userId = checkCursor.getString(checkCursor.getColumnIndexOrThrow("USER_ID"))
                username = checkCursor.getString(checkCursor.getColumnIndexOrThrow("NAME"))
            }
            checkCursor.close()
        }

        // Called with the same name passed to getDatabase, and reached even when that call
        // returned null.
        handlerHelper.closeDatabase(getString(R.string.pos_db))
    }

    private fun generatePage()
    {
        // Reset first, so calling this again rebuilds the page instead of appending to the
        // previous one.
        htmlDocument = ""
        htmlDocument += "<!DOCTYPE html>"
        htmlDocument += "<html>"
        htmlDocument += "<head>"
        htmlDocument += "<meta http-equiv='content-type' content='text/html; charset=UTF-8'>"
        htmlDocument += "</head>"
        htmlDocument += "<body>"

        // Sections appear in the order keys() returns them, not in any fixed order.
        val keys  = dataObject.keys()

        while (keys.hasNext()) {
            val key = keys.next()
            // The header comes from the first element's keys, and every row takes cells from its
            // own keys. For example, [{"name":"A","total":5},{"name":"B","total":7}] gives header
            // name|total and rows A|5 and B|7. Cells line up with the header only when all
            // elements share the same keys in the same order.
            if (key == "users") {
                htmlDocument += "<br><h5>Sales(Checkout) by User</h5>"

                var isHeaderSet = false
                val itemsArray = dataObject.getJSONArray(key)

                // An empty array still gets the heading but no table.
                if (itemsArray.length() > 0)
                {
                    htmlDocument += "<table style='width:100%; border-collapse: collapse; border-spacing: 0px; border: 1px solid;'>"

                    for (i in 0 until itemsArray.length())
                    {
                        // getJSONObject throws JSONException if an element is not an object.
                        val itemsObject = itemsArray.getJSONObject(i)

                        if (!isHeaderSet)
                        {
                            htmlDocument += "<tr>"
                            val itemKeys  = itemsObject.keys()
                            while (itemKeys.hasNext())
                            {
                                val itemKey = itemKeys.next()
                                htmlDocument += "<th style='border: 1px solid;'>" + itemKey + "</th>"
                            }
                            isHeaderSet = true
                            htmlDocument += "</tr>"
                        }

                        htmlDocument += "<tr>"
                        val itemKeys  = itemsObject.keys()
                        while (itemKeys.hasNext())
                        {
                            val itemKey = itemKeys.next()
                            // The value is joined as text, so numbers print as-is and a JSON null
                            // prints as "null".
                            htmlDocument += "<td style='border: 1px solid;'>" + itemsObject.get(itemKey) + "</td>"
                        }
                        htmlDocument += "</tr>"
                    }
                    htmlDocument += "</table>"
                }
            } else if (key == "breakdown") {
                htmlDocument += "<br><h5>Sales Breakdown</h5>"

                var isHeaderSet = false
                val itemsArray = dataObject.getJSONArray(key)

                if (itemsArray.length() > 0)
                {
                    htmlDocument += "<table style='width:100%' border-collapse: collapse; border-spacing: 0px; border: 1px solid;>"

                    for (i in 0 until itemsArray.length())
                    {
                        val itemsObject = itemsArray.getJSONObject(i)

                        if (!isHeaderSet)
                        {
                            htmlDocument += "<tr>"
                            val itemKeys  = itemsObject.keys()
                            while (itemKeys.hasNext())
                            {
                                val itemKey = itemKeys.next()
                                htmlDocument += "<th style='border: 1px solid;'>" + itemKey + "</th>"
                            }
                            isHeaderSet = true
                            htmlDocument += "</tr>"
                        }

                        htmlDocument += "<tr>"
                        val itemKeys  = itemsObject.keys()
                        while (itemKeys.hasNext())
                        {
                            val itemKey = itemKeys.next()
                            htmlDocument += "<td style='border: 1px solid;'>" + itemsObject.get(itemKey) + "</td>"
                        }
                        htmlDocument += "</tr>"
                    }
                    htmlDocument += "</table>"
                }
            } else {
                // getString turns numbers and booleans into text, so {"total": 12.5} gives a gray
                // "total" label followed by ": 12.5".
                htmlDocument += "<h5><span style='width:200px; color:gray;'>" + key + "</span>: " + dataObject.getString(key) + "</h5>"
            }
        }

        htmlDocument += "</body>"
        htmlDocument += "</html>"

        // With no base URL, the page can only use what is inline in the string.
        webView.loadDataWithBaseURL(null, htmlDocument, "text/HTML", "UTF-8", null)
    }

    private fun sendMail()
    {
        // show dialog
        val dialogA = Dialog(this.context, R.style.RoundedCornersDialog)
        // This separate progress dialog is not cancelable, so it stays until one of the three
        // handled results below dismisses it.
        dialogA.setContentView(R.layout.dialog_email_sending)
        dialogA.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialogA.setCancelable(false);
        dialogA.show()

        // set asynchronous task
        val lifeCycleScope = CoroutineScope(Dispatchers.IO)
        // The file, PDF and network work run off the main thread. Every UI change below goes back
        // through runOnUiThread.
        lifeCycleScope.launch(Dispatchers.IO) {

            // mkdir creates only the last folder, under the external storage root.
            val file = File(Environment.getExternalStorageDirectory().toString() + "/PDF")
            if (!file.exists()) {
                Log.d("File", "Not Exist PDF")
                file.mkdir()
            }
            // The name is fixed, so each send writes to the same file and replaces the previous
            // report.
            val fileName = "Attachment_report.pdf"
            val fileFullPath = file.absolutePath + "/" + fileName
            val fileOutput = File(fileFullPath)
            if (!fileOutput.exists()) {
                try {
                    // A failure here is only logged, and the work goes on with the same path.
                    fileOutput.createNewFile()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            // convert htmlDocument to pdf
            val handlerPdf = HandlerPdf.newInstance()
            handlerPdf.convert(this@DialogFragmentEmailPreview.context, this@DialogFragmentEmailPreview.htmlDocument, fileOutput)

            val emailTo = this@DialogFragmentEmailPreview.stall_email
            // The same account authenticates and appears as the From address: the one General
            // Setting saved, or the built-in one until then.
            val sharedPreference = context.getSharedPreferences("GENERAL_SETTING", Context.MODE_PRIVATE)
            // The non-null assertions hold because both lookups give a default string.
            val emailFrom: String = sharedPreference.getString("sender_email", context.getString(R.string.pcloud_email))!!
            val emailFromPass: String = sharedPreference.getString("sender_email_pass", context.getString(R.string.pcloud_email_pass))!!
            val host = "smtp.gmail.com"
            // Port 587 with STARTTLS enabled below: the connection starts in plain text and is
            // upgraded before the login.
            val port = "587"

            val props = Properties()
            // With auth on, the transport asks the Authenticator below for the sender account and
            // password when it connects.
            props["mail.smtp.auth"] = "true"
            props["mail.smtp.starttls.enable"] = "true"
            props["mail.smtp.host"] = host
            props["mail.smtp.port"] = port

            val session = Session.getDefaultInstance(props, object : Authenticator() {
                override fun getPasswordAuthentication(): PasswordAuthentication {
                    return PasswordAuthentication(emailFrom, emailFromPass)
                }
            })

            try {
                val msg: Message = MimeMessage(session)
                msg.setFrom(InternetAddress(emailFrom))
                // parse accepts a comma-separated list, so a stall email field holding several
                // addresses sends to all of them.
                msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(emailTo, false));

                val messageBodyPart: BodyPart = MimeBodyPart()
                // Html.fromHtml drops the tags, so the body is the page text without table
                // borders; the formatted version travels as the PDF.
                messageBodyPart.setText(Html.fromHtml(htmlDocument, Html.FROM_HTML_MODE_LEGACY).toString())

                // A default MimeMultipart is "mixed": the text part first, then the PDF as an
                // attachment.
                val multipart: Multipart = MimeMultipart()
                multipart.addBodyPart(messageBodyPart)

                // Part two is attachment
                val attachmentBodyPart: BodyPart = MimeBodyPart()
                val source: DataSource = FileDataSource(fileFullPath)
                val sdf = SimpleDateFormat("yyyy-MM-dd")
                val currDate = sdf.format(Date())
                attachmentBodyPart.dataHandler = DataHandler(source)
                // For example, module "Sales" gives "Sales Report " followed by today's date in
                // yyyy-MM-dd and ".pdf".
                attachmentBodyPart.fileName = module + " Report " + currDate + ".pdf"
                multipart.addBodyPart(attachmentBodyPart)

                msg.setContent(multipart)
                // For example, module "Sales" gives the subject "Sales Report".
                msg.setSubject(module + " Report")
                msg.sentDate = Date()

                try {
                    val transport = session.getTransport("smtp")
                    try {
                        // connect takes the host, port and credentials from the session properties
                        // and Authenticator.
                        transport.connect()
                        transport.sendMessage(msg, msg.allRecipients)
                    } finally {
                        // Runs even when sendMessage throws, so the connection is closed before
                        // the exception reaches the catches below.
                        transport.close()
                    }

                    // The dialog and Toast must be touched on the main thread, and this code runs
                    // on an IO thread.
                    activity.runOnUiThread {
                        dialogA.dismiss()
                        Toast.makeText(this@DialogFragmentEmailPreview.context, "Email sent", Toast.LENGTH_SHORT).show()
                    }
                }
                catch (e: AuthenticationFailedException) {
                    e.printStackTrace()
                    activity.runOnUiThread {
                        dialogA.dismiss()
                        Toast.makeText(this@DialogFragmentEmailPreview.context, "Email authentication failed. Please try again.", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            catch (messagingException: MessagingException) {
                messagingException.printStackTrace()
                activity.runOnUiThread {
                    dialogA.dismiss()
                    Toast.makeText(this@DialogFragmentEmailPreview.context, "Email sending failed. Please try again.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
    {
        // Built with the fragment's theme, so the style chosen when showing the fragment applies.
        val dialog = Dialog(requireContext(), theme)

        // Cancelable is turned off on both the Dialog and the fragment, so back presses and
        // outside taps do nothing; only the close button dismisses it.
        dialog.setCancelable(false)

        setCancelable(false)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The slide animation is set on the window, so it plays when the dialog opens and closes.
        dialog.window!!.attributes.windowAnimations = R.style.DialogSlideInRight

        return dialog
    }

    override fun onStart()
    {
        // The full-screen size is set again once the fragment starts, so it still holds after the
        // onCreateView layout is placed in the window.
        super.onStart()

        val dialog = dialog
        if (dialog != null) {
            val width = ViewGroup.LayoutParams.MATCH_PARENT
            val height = ViewGroup.LayoutParams.MATCH_PARENT
            dialog.window!!.setLayout(width, height)
        }
    }

    companion object {
        /**
         * Sets the fields on the new instance and keeps them in the arguments, which onCreateView
         * reads for the title and the page.
         */
        fun newInstance(module: String, dataObject: JSONObject): DialogFragmentEmailPreview
        {
            val f = DialogFragmentEmailPreview()
            f.module = module
            f.dataObject = dataObject
            val args = Bundle()
            args.putString("module", module)
            // A Bundle cannot hold a JSONObject directly, so it is stored as a string and parsed
            // back in onCreateView.
            args.putString("dataObject", dataObject.toString())
            f.arguments = args
            return f
        }
    }
}
