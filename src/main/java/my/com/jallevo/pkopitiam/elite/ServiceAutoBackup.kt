/*
 * Foreground service that copies the app's database file to external storage every 30 minutes. A
 * start request posts the foreground notification, then restarts the countdown timer. When the
 * timer finishes it runs the backup and starts itself again, so backups repeat until the service
 * is destroyed and the timer is cancelled. Each copy goes into a folder named for the current
 * hour, so at most 24 copies are kept and a later backup in the same hour overwrites the earlier
 * one.
 */
package my.com.jallevo.pkopitiam.elite

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.CountDownTimer
import android.os.Environment
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import my.com.jallevo.pkopitiam.elite.classes.HandlerDatabase

class ServiceAutoBackup : Service() {

    private var countDownTimer: CountDownTimer? = null
    private val CHANNEL_ID = "PKopitiam AutoBackup Service"

    companion object {
        /**
         * An empty intentStr leaves the intent without an action. The service is started in the
         * foreground, so onStartCommand must call startForeground promptly, and it does this
         * first.
         */
        fun startService(context: Context, intentStr: String = "") {
            var startIntent : Intent = Intent(context, ServiceAutoBackup::class.java)
            if(intentStr != "") {
                startIntent.action = intentStr
            }
            ContextCompat.startForegroundService(context, startIntent)
        }

        fun stopService(context: Context) {
            var stopIntent : Intent = Intent(context, ServiceAutoBackup::class.java)
            context.stopService(stopIntent)
        }
    }

    /**
     * Repeated start requests restart the 30-minute countdown rather than adding timers.
     * START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("AUTOBACKUP", "STARTED")
        this@ServiceAutoBackup.startForegroundService()
        this@ServiceAutoBackup.initBackupTimer()
        return Service.START_NOT_STICKY
    }

    override fun onDestroy() {
        this@ServiceAutoBackup.stopBackupTimer()
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Notification channels exist only from Android O on, so older levels skip this step.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT)

            val manager: NotificationManager = this@ServiceAutoBackup.getSystemService(NotificationManager::class.java)!!
            manager.createNotificationChannel(serviceChannel)
        }
    }

    private fun startForegroundService(){
        val intent: Intent = Intent()
        val pendingIntent: PendingIntent = PendingIntent.getActivity(this@ServiceAutoBackup, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        val bm: Bitmap? = BitmapFactory.decodeResource(this@ServiceAutoBackup.resources, R.drawable.pkopitiam_black)

        createNotificationChannel()

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("PKopitiam AutoBackup Service")
            .setContentText("AutoBackup Running")
            .setSmallIcon(R.drawable.pkopitiam_black)
            .setLargeIcon(bm)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE)
            .setContentIntent(pendingIntent)
            .build()

        // The notification id passed to startForeground must be non-zero.
        startForeground(2, notification)
    }

    private fun initBackupTimer() {
        // Cancelling first keeps a restart from leaving the previous timer running alongside the
        // new one.
        this@ServiceAutoBackup.stopBackupTimer()
        this@ServiceAutoBackup.startBackupTimer()
    }

    private fun startBackupTimer() {

        // 30min = 30 * 60 * 1000ms
        this@ServiceAutoBackup.countDownTimer = object : CountDownTimer(30 * 60 * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }

            // Restarting the same timer after each backup makes the 30-minute cycle repeat; the
            // 1-second ticks do nothing.
            override fun onFinish() {
                this@ServiceAutoBackup.autoBackupAsync()
                if(this@ServiceAutoBackup.countDownTimer != null) {
                    this@ServiceAutoBackup.countDownTimer!!.start()
                }
            }
        }

        if(this@ServiceAutoBackup.countDownTimer != null) {
            this@ServiceAutoBackup.countDownTimer!!.start()
        }
    }

    /**
     * This only cancels the timer; the field still holds it until initBackupTimer replaces it.
     */
    private fun stopBackupTimer() {
        if(this@ServiceAutoBackup.countDownTimer != null) {
            if(this@ServiceAutoBackup.countDownTimer != null) {
                this@ServiceAutoBackup.countDownTimer!!.cancel()
            }
        }
    }

    private fun autoBackupAsync() {
        val backupFolder: String = "/PKOPITIAM_BACKUP"
        val dbCopy: HandlerDatabase = HandlerDatabase(this@ServiceAutoBackup, this@ServiceAutoBackup.resources.getString(R.string.pos_db))

        // This is a two-digit 24-hour value: a backup at 14:35 gives 14 and lands in the 14
        // folder, replacing the copy made there at 14:05 or on an earlier day.
        val hour: String = SimpleDateFormat("HH", Locale.getDefault()).format(Date())

        // <external storage>/PKOPITIAM_BACKUP
        var rootPath = Environment.getExternalStorageDirectory().toString() + backupFolder
        val path = File(rootPath)
        // mkdir creates only one level, so the parent folder is made here before the hour folder
        // beneath it.
        if(!path.exists()){
            path.mkdir()
        }

        rootPath = "${Environment.getExternalStorageDirectory()}$backupFolder/$hour"
        // <external storage>/PKOPITIAM_BACKUP/HH
        val pathHourly: File = File(rootPath)
        if(!pathHourly.exists()) {
            pathHourly.mkdir()
        }
        Log.d("TEST", pathHourly.toString())

        val db_file = this@ServiceAutoBackup.getDatabasePath(this@ServiceAutoBackup.getString(R.string.pos_db))
        rootPath = pathHourly.toString() + "/" + this@ServiceAutoBackup.resources.getString(R.string.pos_db)
        // <external storage>/PKOPITIAM_BACKUP/HH/<database name>
        val dest_file: File = File(rootPath)

        try {
            // overwrite = true replaces this hour's existing copy; an IOException is logged and
            // the backup waits for the next cycle.
            db_file.copyTo(dest_file, true)
        } catch (e: IOException) {
            Log.e("AUTOBACKUP", "Backup copy failed", e)
        }

        dbCopy.close()
    }
}
