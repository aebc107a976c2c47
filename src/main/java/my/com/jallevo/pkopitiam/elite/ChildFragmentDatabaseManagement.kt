/*
 * Database maintenance screen for the POS database. onCreateView wires four buttons. Backup and
 * backup selection check storage permission at click time, while restore and housekeeping confirm
 * through an AlertDialog first. Each job shows a full-screen, non-cancelable progress dialog, then
 * runs on an IO coroutine. When the copy or deletes are done, it stamps STORAGE_DATETIME and
 * dismisses the dialog on the UI thread. selectedBackup is the only state that carries between
 * jobs: the selection dialog sets it and the restore button reads it.
 */
package my.com.jallevo.pkopitiam.elite

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

import com.google.android.material.button.MaterialButton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * DB Management tab: backs up the POS database now, restores a chosen backup, and clears records
 * older than one year or three months. Backups are kept as ServiceAutoBackup keeps them, in
 * <external storage>/PKOPITIAM_BACKUP/<HH>/<database name>, and each job records its time in the
 * STORAGE_DATETIME preferences that the dashboard shows.
 */
class ChildFragmentDatabaseManagement : Fragment() {

    /**
     * These are held so the background coroutines can reach the context and post to the UI thread
     * without calling requireContext from a worker thread.
     */
    internal lateinit var context: Context
    internal lateinit var activity: Activity

    private lateinit var handlerHelper: HandlerHelper
    private lateinit var fragmentFrame: FrameLayout
    private lateinit var storageWarningMessage: TextView
    private lateinit var instantBackup: MaterialButton
    private lateinit var selectBackup: MaterialButton
    private lateinit var selectRestore: MaterialButton
    private lateinit var housekeeping: MaterialButton
    private lateinit var housekeepingRadio: RadioGroup

    /**
     * The leading slash is needed because the path is built by appending this to the external
     * storage directory string.
     */
    private val backupFolder = "/PKOPITIAM_BACKUP"
    /**
     * Stays null until a backup is picked from the list, and keeps the last pick after a restore.
     */
    private var selectedBackup: File? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.child_fragment_database_management, null)

        context = requireContext()
        activity = requireActivity()

        handlerHelper = HandlerHelper(activity, context)

        fragmentFrame = view.findViewById(R.id.fragment_frame)
        storageWarningMessage = view.findViewById(R.id.storage_warning_message)
        housekeepingRadio = view.findViewById(R.id.housekeeping_radio)

        instantBackup = view.findViewById(R.id.instant_backup)
        instantBackup.setOnClickListener {
            // Permission is checked on every click, not only when the view was built, so a grant
            // made later takes effect without reopening the screen.
            if (checkPermission()) {
                instantBackupAsync()
            } else {
                Toast.makeText(context, storageWarningMessage.text, Toast.LENGTH_SHORT).show()
            }
        }

        selectBackup = view.findViewById(R.id.select_backup)
        selectBackup.setOnClickListener {
            if (checkPermission()) {
                selectBackupDialog()
            } else {
                Toast.makeText(context, storageWarningMessage.text, Toast.LENGTH_SHORT).show()
            }
        }

        selectRestore = view.findViewById(R.id.select_restore)
        selectRestore.setOnClickListener {
            if (selectedBackup == null) {
                Toast.makeText(context, "Please select a backup to restore", Toast.LENGTH_SHORT).show()
            } else {
                val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
                dialogBuilder.setTitle("Warning")
                // selectBackup's text was replaced by the formatted time of the chosen backup, so
                // the message names that backup.
                dialogBuilder.setMessage("You are about to replace all current data with the backup of " + selectBackup.text)
                dialogBuilder.setPositiveButton("Proceed") { dialog, which ->
                    dialog.dismiss()
                    // The null check above runs on the same UI thread that sets selectedBackup, so
                    // the value is still non-null here.
                    restoreBackupAsync(selectedBackup!!)
                }
                dialogBuilder.setNegativeButton("Cancel") { dialog, which ->
                    dialog.dismiss()
                }
                dialogBuilder.create().show()
            }
        }

        housekeeping = view.findViewById(R.id.housekeeping)
        housekeeping.setOnClickListener {
            // Three months when that option is checked, otherwise one year.
            val months = if (housekeepingRadio.checkedRadioButtonId == R.id.three_month) 3 else 12

            val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
            dialogBuilder.setTitle("Warning")
            dialogBuilder.setMessage("You are about to clear all records older than " + (if (months == 3) "3 months" else "1 year"))
            dialogBuilder.setPositiveButton("Proceed") { dialog, which ->
                dialog.dismiss()
                housekeepingAsync(months)
            }
            dialogBuilder.setNegativeButton("Cancel") { dialog, which ->
                dialog.dismiss()
            }
            dialogBuilder.create().show()
        }

        // Backups live on external storage, which needs all-files access from Android 11 on.
        if (checkPermission()) {
            storageWarningMessage.visibility = View.GONE
        } else {
            storageWarningMessage.text = "Storage access is not granted. Backup and restore are not available."
        }

        return view
    }

    // the same check ActivityMain makes before it creates the backup folder
    private fun checkPermission(): Boolean {
        // From Android 11 (API R), the single all-files access flag replaces the two runtime
        // storage permissions, and both of those must be granted below that level.
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            val result = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            val result1 = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
            result == PackageManager.PERMISSION_GRANTED && result1 == PackageManager.PERMISSION_GRANTED
        }
    }

    private fun instantBackupAsync() {
        val dialog = Dialog(context, R.style.RoundedCornersDialog)
        dialog.setContentView(R.layout.dialog_backup_in_progress)
        // The dialog fills the screen and cannot be cancelled, which keeps the user from starting
        // another job while the copy runs.
        dialog.window!!.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        dialog.setCancelable(false)
        dialog.show()

        val posDbName = getString(R.string.pos_db)

        val lifeCycleScope = CoroutineScope(Dispatchers.IO)
        lifeCycleScope.launch {
            // The slot of the current hour, <external storage>/PKOPITIAM_BACKUP/HH, as ServiceAutoBackup uses.
            val hour = SimpleDateFormat("HH", Locale.getDefault()).format(Date())
            // At 14:05 the copy goes to PKOPITIAM_BACKUP/14. There are at most 24 slots, and a
            // second backup in the same hour replaces the first.
            val pathHourly = File(Environment.getExternalStorageDirectory().toString() + backupFolder + "/" + hour)
            pathHourly.mkdirs()

            // The raw database file is copied with overwrite set, so an existing copy in the slot
            // is replaced rather than raising an error.
            context.getDatabasePath(posDbName).copyTo(File(pathHourly, posDbName), true)
            recordStorageDatetime("BACKUP")

            activity.runOnUiThread {
                dialog.dismiss()
                Toast.makeText(context, "Backup Completed", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // list the backups in the backup folder, newest first, and keep the one picked for the restore
    private fun selectBackupDialog() {
        val posDbName = getString(R.string.pos_db)
        // This uses a 12-hour clock with an AM/PM marker, the same format recordStorageDatetime
        // stores.
        val formatter = SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.getDefault())

        val backupList = ArrayList<File>()
        // listFiles returns null when the backup folder does not exist, which leaves the list
        // empty and ends in the "No backup found" toast.
        val folders = File(Environment.getExternalStorageDirectory().toString() + backupFolder).listFiles()
        if (folders != null) {
            for (folder in folders) {
                // Each entry of the backup folder is tried as an hour slot. Entries without a
                // database file of the POS name, including plain files, are skipped by the exists
                // check.
                val backupFile = File(folder, posDbName)
                if (backupFile.exists()) {
                    backupList.add(backupFile)
                }
            }
        }
        // Sorting uses the file's modification time, not the hour folder's name, so a copy from
        // yesterday at 23 sorts below today's copy at 01.
        backupList.sortByDescending { it.lastModified() }

        if (backupList.isEmpty()) {
            Toast.makeText(context, "No backup found", Toast.LENGTH_SHORT).show()
            return
        }

        // The labels come from the same sorted list, so a label's index picks the matching file in
        // backupList.
        val backupNames = backupList.map { formatter.format(Date(it.lastModified())) }.toTypedArray()

        val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
        dialogBuilder.setTitle("Select Backup")
        dialogBuilder.setItems(backupNames) { dialog, which ->
            selectedBackup = backupList[which]
            selectBackup.text = backupNames[which]
            dialog.dismiss()
        }
        dialogBuilder.create().show()
    }

    /**
     * Overwrites the live POS database file with the chosen copy, then stamps RESTORE.
     */
    private fun restoreBackupAsync(backupFile: File) {
        val dialog = Dialog(context, R.style.RoundedCornersDialog)
        dialog.setContentView(R.layout.dialog_restore_in_progress)
        dialog.window!!.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        dialog.setCancelable(false)
        dialog.show()

        val posDbName = getString(R.string.pos_db)

        val lifeCycleScope = CoroutineScope(Dispatchers.IO)
        lifeCycleScope.launch {
            backupFile.copyTo(context.getDatabasePath(posDbName), true)
            recordStorageDatetime("RESTORE")

            activity.runOnUiThread {
                dialog.dismiss()
                Toast.makeText(context, "Restore Completed", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun housekeepingAsync(months: Int) {
        val dialog = Dialog(context, R.style.RoundedCornersDialog)
        dialog.setContentView(R.layout.dialog_housekeeping)
        dialog.window!!.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        dialog.setCancelable(false)
        dialog.show()

        val posDbName = getString(R.string.pos_db)

        val lifeCycleScope = CoroutineScope(Dispatchers.IO)
        lifeCycleScope.launch {
            // Records created before this moment, in the CREATED_DATE format, are cleared.
            val calendar = Calendar.getInstance()
            // With months = 3, the cutoff is the same time of day three months back. Calendar
            // clamps the day when that month is shorter, so the 31st becomes the last day of the
            // earlier month.
            calendar.add(Calendar.MONTH, -months)
            // Plain string comparison against CREATED_DATE matches time order only because this
            // zero-padded, 24-hour, largest-unit-first format sorts the same way as the times it
            // encodes.
            val cutoff = arrayOf(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(calendar.time))

            val db = handlerHelper.getDatabase(posDbName).writableDatabase
            // Items and terminal logs carry no date of their own and go with their documents.
            db.execSQL("delete from paysys_log where DOC_NO in (select DOC_NO from invoice where CREATED_DATE < ?) " +
                    "or DOC_NO in (select DOC_NO from settlement where CREATED_DATE < ?)", arrayOf(cutoff[0], cutoff[0]))
            // Invoice items go before their invoices for the same reason: once the headers are
            // deleted, the subquery can no longer find them.
            db.execSQL("delete from invoice_item where HEADER_DOC_NO in (select DOC_NO from invoice where CREATED_DATE < ?)", cutoff)
            db.execSQL("delete from invoice where CREATED_DATE < ?", cutoff)
            // Settlement items go before their settlement headers, again so the subquery still
            // matches.
            db.execSQL("delete from settlement_item where SETTLEMENT_DOC_NO in (select DOC_NO from settlement where CREATED_DATE < ?)", cutoff)
            db.execSQL("delete from settlement where CREATED_DATE < ?", cutoff)
            db.execSQL("delete from closing where CREATED_DATE < ?", cutoff)
            // Rejected items are dated by REJECTED_DATETIME instead of CREATED_DATE.
            db.execSQL("delete from item_rejected where REJECTED_DATETIME < ?", cutoff)
            // Gives the freed space back, so the dashboard's database size shrinks.
            db.execSQL("vacuum")
            handlerHelper.closeDatabase(posDbName)
            recordStorageDatetime("CLEARED")

            activity.runOnUiThread {
                dialog.dismiss()
                Toast.makeText(context, "Housekeeping Completed", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // the dashboard shows these times as they are stored
    private fun recordStorageDatetime(key: String) {
        // The keys used are BACKUP, RESTORE and CLEARED, one per job, and each holds only the most
        // recent time.
        val sharedPreference = context.getSharedPreferences("STORAGE_DATETIME", Context.MODE_PRIVATE)
        val editor = sharedPreference.edit()
        editor.putString(key, SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.getDefault()).format(Date()))
        editor.apply()
    }

    companion object {
        /**
         * The hosting screen builds this tab through this factory.
         */
        fun newInstance(): ChildFragmentDatabaseManagement {
            return ChildFragmentDatabaseManagement()
        }
    }

}
