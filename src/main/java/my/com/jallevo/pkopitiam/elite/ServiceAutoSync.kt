/*
 * Runs a foreground service that, every ten minutes while its status is Running, reads up to five
 * not-yet-uploaded rows each from the invoice, settlement, closing and item_rejected tables and
 * passes each key to HandlerUpload. Callers start it through the companion startService,
 * optionally with a pause or resume action. onStartCommand records the status in the AUTO_SYNC
 * preferences, rebuilds the notification and then restarts or cancels the timer to match. The
 * notification's Pause and Resume buttons send those same actions back to the service, and
 * currentSyncStatus drives the notification text, the preference write and the timer decision.
 */
package my.com.jallevo.pkopitiam.elite

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.BitmapFactory
import android.os.Build
import android.os.CountDownTimer
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import my.com.jallevo.pkopitiam.elite.classes.HandlerApi
import my.com.jallevo.pkopitiam.elite.classes.HandlerDatabase
import my.com.jallevo.pkopitiam.elite.classes.HandlerNetwork
import my.com.jallevo.pkopitiam.elite.classes.HandlerUpload

class ServiceAutoSync : Service() {

    /**
     * Holds the repeating sync timer. It is null until the first start with Running status and is
     * replaced on each such start after the previous timer is cancelled.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Serves as the notification channel id, the channel's visible name and the notification
     * title.
     */
    private val CHANNEL_ID = "PKopitiam AutoSync Service"

    /**
     * These actions are compared in onStartCommand and set on the notification buttons' intents;
     * any other action, or none, leaves the status unchanged.
     */
    private val RESUME_AUTOSYNC = "RESUME_AUTOSYNC"
    private val PAUSE_AUTOSYNC = "PAUSE_AUTOSYNC"
    /**
     * Only "Running" starts the timer, and any other value cancels it. A newly created instance
     * begins as Running.
     */
    private var currentSyncStatus = "Running"


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The preference is written from the in-memory status on every start, before the action is
        // read, so a PAUSE start writes that status and then PAUSED. A start with no recognized
        // action writes the status matching the in-memory currentSyncStatus.
        getSharedPreferences("AUTO_SYNC", Context.MODE_PRIVATE).edit {
            putString("status", if (currentSyncStatus == "Running") "RUNNING" else "PAUSED")
        }


        // A null intent skips the action check, so the status stays as it was.
        intent?.let {
            var action = it.action
            Log.d("AUTOSYNC", "ACTION: $action")
            when(action){
                RESUME_AUTOSYNC -> {
                    getSharedPreferences("AUTO_SYNC", Context.MODE_PRIVATE).edit {
                        putString("status", "RUNNING")
                    }
                    currentSyncStatus = "Running"
                }
                PAUSE_AUTOSYNC -> {
                    getSharedPreferences("AUTO_SYNC", Context.MODE_PRIVATE).edit {
                        putString("status", "PAUSED")
                    }
                    currentSyncStatus = "Paused"
                }
            }
        }

        // This runs on every start, because a service launched with startForegroundService must
        // call startForeground promptly; it also refreshes the status text.
        startForegroundService()
        // It runs after the action is handled, so the timer matches the status just set.
        initSyncTimer()
        // If the system kills the process, the service is not recreated until something starts it
        // again.
        return START_NOT_STICKY
    }

    /**
     * Cancelling here keeps the timer from calling autoSyncAsync after the service is gone.
     */
    override fun onDestroy() {
        stopSyncTimer()
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Channels exist only from Android O, and creating a channel with an id that already exists
     * does not add a second one.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_ID,
                NotificationManager.IMPORTANCE_DEFAULT
            )
            val manager = getSystemService(
                NotificationManager::class.java
            )
            manager!!.createNotificationChannel(serviceChannel)
        }
    }

    private fun startForegroundService() {
        val tapNotifIntent = Intent()
        val tapNotifPendingIntent = PendingIntent.getActivity(
            this, 0, tapNotifIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        // The pause and resume intents differ only by action, which keeps their two request-code-0
        // PendingIntents distinct instead of one replacing the other.
        val pauseIntent = Intent(this, ServiceAutoSync::class.java).apply {
            action = PAUSE_AUTOSYNC
        }


        val pausePendingIntent = PendingIntent.getService(
            this,
            0,
            pauseIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        // Both buttons are shown whatever the current status is.
        val pauseAction = NotificationCompat.Action(R.drawable.pause, "Pause", pausePendingIntent)

        val resumeIntent = Intent(this, ServiceAutoSync::class.java).apply {
            action = RESUME_AUTOSYNC
        }

        val resumePendingIntent = PendingIntent.getService(
            this,
            0,
            resumeIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val resumeAction = NotificationCompat.Action(R.drawable.play, "Resume", resumePendingIntent)

        val bm = BitmapFactory.decodeResource(resources, R.drawable.pkopitiam_black)
        createNotificationChannel()
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(CHANNEL_ID)
            .setContentText("Current Status: $currentSyncStatus")
            .setSmallIcon(R.drawable.pkopitiam_black)
            .setLargeIcon(bm)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE)
            .setContentIntent(tapNotifPendingIntent)
            .addAction(pauseAction)
            .addAction(resumeAction)
            .build()
        // Id 1 is reused on every call, so each start updates the same notification in place.
        startForeground(1, notification)
    }

    /**
     * Cancelling before starting leaves only one live timer. For example, two Resume taps in a row
     * cancel the first countdown and begin a fresh ten-minute wait.
     */
    private fun initSyncTimer() {
        if (currentSyncStatus == "Running"){
            stopSyncTimer()
            startSyncTimer()
        }else{
            stopSyncTimer()
        }
    }

    /**
     * The timer counts 600000 ms (ten minutes) with 1000 ms ticks that do nothing, so the first
     * sync happens only after a full countdown, not at start.
     */
    private fun startSyncTimer() {
        // Create the new countdown timer for sync; it restarts itself after every run
        countDownTimer = object : CountDownTimer(600000, 1000) {

            override fun onTick(p0: Long) {

            }

            // The next countdown starts only after autoSyncAsync returns, on the thread that
            // delivers the timer callbacks.
            override fun onFinish() {
                autoSyncAsync()

                // Restarting the same object reuses the ten-minute duration, so the cycle
                // continues until stopSyncTimer cancels it.
                if (countDownTimer != null)
                    countDownTimer?.start()
            }
        }

        if (countDownTimer != null) {
            countDownTimer!!.start()
        }
    }

    /**
     * Cancelling leaves the field set; the cancelled object stays until startSyncTimer replaces
     * it.
     */
    private fun stopSyncTimer() {
        if (countDownTimer != null) countDownTimer?.cancel()
    }

    /**
     * With no network the whole run is skipped, and the next attempt comes after the next
     * countdown.
     */
    private fun autoSyncAsync() {
        // upload pending records, at most 5 of each kind per run
        if (HandlerNetwork.isInternetAvailable(this@ServiceAutoSync)) {
            HandlerApi(null, this)
            // The database name comes from the pos_db string resource.
            val dbHandler = HandlerDatabase(this@ServiceAutoSync, resources.getString(R.string.pos_db))

            // Keys are collected and each cursor is closed before any upload starts.
            val arrInvoice = ArrayList<String>()
            val arrSettlement = ArrayList<String>()
            val arrClosing = ArrayList<String>()
            val arrRejectedItem = ArrayList<String>()

            //invoice
            var checkCursor: Cursor? =
                dbHandler.getData("select * from invoice where STATUS <> 'NEW' and UPLOAD_STATUS <> 'YES' limit 5")
            // A null cursor skips both reading and closing. Each row contributes its DOC_NO, and
            // invoices still in NEW status are left out.
            checkCursor?.let {
                if (checkCursor.count > 0) {
                    if (checkCursor.moveToFirst()) {
                        do {
                            arrInvoice.add(checkCursor.getString(checkCursor.getColumnIndexOrThrow("DOC_NO")))
                        } while (checkCursor.moveToNext())
                    }
                }
                it.close()
            }

            if (arrInvoice.size > 0) {
                Log.d("AUTOSYNC", "INVOICE")
                arrInvoice.forEach { docNo ->
                    if (HandlerNetwork.isInternetAvailable(this@ServiceAutoSync)) {
                        HandlerUpload.uploadSales(this@ServiceAutoSync, docNo)
                    }
                }
            }

            //settlement
            checkCursor =
                dbHandler.getData("select * from settlement where STATUS = 'CONFIRMED' and UPLOAD_STATUS <> 'YES' limit 5")
            // Only CONFIRMED settlements are taken, with the same five-row limit and DOC_NO key as
            // invoices.
            checkCursor?.let {
                if (checkCursor.count > 0) {
                    if (checkCursor.moveToFirst()) {
                        do {
                            arrSettlement.add(checkCursor.getString(checkCursor.getColumnIndexOrThrow("DOC_NO")))
                        } while (checkCursor.moveToNext())
                    }
                }
                it.close()
            }

            if (arrSettlement.size > 0) {
                Log.d("AUTOSYNC", "SETTLEMENT")
                arrSettlement.forEach { docNo ->
                    if (HandlerNetwork.isInternetAvailable(this@ServiceAutoSync))
                        HandlerUpload.uploadSettlement(this@ServiceAutoSync, docNo)
                }
            }

            //closing
            checkCursor =
                dbHandler.getData("select * from closing where STATUS = 'CONFIRMED' and UPLOAD_STATUS <> 'YES' limit 5")
            // Closings use the same CONFIRMED filter as settlements.
            checkCursor?.let {
                if (checkCursor.count > 0) {
                    if (checkCursor.moveToFirst()) {
                        do {
                            arrClosing.add(checkCursor.getString(checkCursor.getColumnIndexOrThrow("DOC_NO")))
                        } while (checkCursor.moveToNext())
                    }
                }
                it.close()
            }

            if (arrClosing.size > 0) {
                Log.d("AUTOSYNC", "CLOSING")
                arrClosing.forEach { docNo ->
                    if (HandlerNetwork.isInternetAvailable(this@ServiceAutoSync))
                        HandlerUpload.uploadClosing(this@ServiceAutoSync, docNo)
                }
            }

            //rejectedItem
            checkCursor =
                dbHandler.getData("select * from item_rejected where UPLOAD_STATUS <> 'YES' limit 5")
            // Rejected items have no status filter and are keyed by the ID column instead of
            // DOC_NO.
            checkCursor?.let {
                if (checkCursor.count > 0) {
                    if (checkCursor.moveToFirst()) {
                        do {
                            arrRejectedItem.add(checkCursor.getString(checkCursor.getColumnIndexOrThrow("ID")))
                        } while (checkCursor.moveToNext())
                    }
                }
                it.close()
            }

            if (arrRejectedItem.size > 0) {
                Log.d("AUTOSYNC", "REJECTED ITEM")
                arrRejectedItem.forEach { rejectedItemId ->
                    if (HandlerNetwork.isInternetAvailable(this@ServiceAutoSync))
                        HandlerUpload.uploadRejectedItem(this@ServiceAutoSync, rejectedItemId)
                }
            }
        }
    }

    companion object {
        /**
         * An empty intentStr leaves the action unset, which onStartCommand treats as neither pause
         * nor resume. ContextCompat uses startForegroundService on Android O and above and plain
         * startService below.
         */
        fun startService(context: Context, intentStr: String = "") {
            val startIntent = Intent(context, ServiceAutoSync::class.java)
            if (intentStr != "") {
                startIntent.action = intentStr
            }
            ContextCompat.startForegroundService(context, startIntent)
        }

        /**
         * Stopping triggers onDestroy, which cancels the timer. A later start creates a new
         * instance whose status begins at Running again.
         */
        fun stopService(context: Context) {
            val stopIntent = Intent(context, ServiceAutoSync::class.java)
            context.stopService(stopIntent)
        }
    }


}
