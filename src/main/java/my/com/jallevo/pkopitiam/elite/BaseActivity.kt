/*
 * Gives the app's activities shared setup. onCreate inflates the subclass's layout and installs a
 * process-wide crash handler that prepends each uncaught error to crashlog.txt and then hands off
 * to the previous handler. Each activity also keeps ScreenPresentationService started and bound
 * while in the foreground: onStart starts it after one second, onResume binds and onPause unbinds.
 * Once bound, the connection stores the service in mService and switches advertisements on or off
 * depending on the activity.
 */
package my.com.jallevo.pkopitiam.elite

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle

import java.text.SimpleDateFormat
import java.util.Date

import kotlin.system.exitProcess

import my.com.jallevo.pkopitiam.elite.classes.HandlerFiles

@SuppressLint("Registered")
abstract class BaseActivity : AppCompatActivity() {

    /**
     * This is the handler crashes are passed to after logging; when it is null, the crash handler
     * ends the process with exit code 2.
     */
    var errorThreadHandler: Thread.UncaughtExceptionHandler? = null
    var globalErrorMessage: String = ""
    lateinit var activity: Activity
    var mBound: Boolean = false
    /**
     * Stays null until onServiceConnected runs, so callers of getMService must handle null.
     */
    var mService: ScreenPresentationService? = null
    private lateinit var handlerFiles: HandlerFiles

    protected abstract fun getLayoutResourceId(): Int

    /**
     * These are shared by all BaseActivity instances, so each new activity can tell whether the
     * current default handler was installed by an earlier one.
     */
    private companion object {
        var originalHandler: Thread.UncaughtExceptionHandler? = null
        var installedHandler: Thread.UncaughtExceptionHandler? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutResourceId())
        activity = this
        handlerFiles = HandlerFiles(this, this)
        val currentHandler = Thread.getDefaultUncaughtExceptionHandler()
        // For example, ActivityLogin installs H1 over the system handler S. When ActivityMain is
        // created the default is H1, which equals installedHandler, so it chains to S instead of
        // H1 and a crash is logged once rather than once per activity.
        errorThreadHandler = if (currentHandler != null && currentHandler === installedHandler) originalHandler else currentHandler
        originalHandler = errorThreadHandler
        installedHandler = Thread.UncaughtExceptionHandler { t, e ->
            Log.e("GlobalException", "Uncaught Error: ", e)

            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val currentDatetime: String = sdf.format(Date())
            globalErrorMessage = e.toString()
            var log = handlerFiles.readTextFile("ALL_LOG", "crashlog.txt")
            // New entries go in front, so the newest crash is at the top and the header from
            // onCreate stays at the bottom.
            log = currentDatetime + "\n" + globalErrorMessage + "\n\n" + log
            handlerFiles.writeFile("ALL_LOG", "crashlog.txt", log)
            if (errorThreadHandler == null) {
                exitProcess(2)
            } else {
                errorThreadHandler!!.uncaughtException(t, e)
            }
        }
        Thread.setDefaultUncaughtExceptionHandler(installedHandler)
        // The header is written only when the log reads as empty, so it is added once.
        if (handlerFiles.readFile("ALL_LOG", "crashlog.txt") == "") {
            val cLog = "\n\n" + "----------------------------------" + "\n" + "Crash Log"
            handlerFiles.writeFile("ALL_LOG", "crashlog.txt", cLog)
        }


    }

    private val connection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // Bound to ScreenPresentationService: cast the IBinder and get the service instance

            val binder = service as ScreenPresentationService.LocalBinder
            mService = binder.service
            mBound = true

            mService!!.logPerfect()
            // Advertisements are only driven when the app may draw over other apps
            if (Settings.canDrawOverlays(applicationContext)) {
                // Advertisements are switched only with overlay permission: ActivityMain starts
                // them and any other activity stops them.
                if (activity is ActivityMain) {
                    mService!!.startAdvertisement()
                } else {
                    mService!!.stopAdvertisement()
                }
            }
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            mBound = false
        }
    }

    private fun startViceScreenService() {
        val serviceIntent = Intent(applicationContext, ScreenPresentationService::class.java)
        if (startService(serviceIntent) != null) {
            Log.w("SERVICE", "ALREADY STARTED")
        } else {
            Log.w("SERVICE", "STARTING SERVICE")
        }
        // The delayed start can run after the activity has paused, so binding only while resumed
        // keeps every bind here matched by the unbind in onPause.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            bindViceServiceService()
        }
    }

    private fun bindViceServiceService(){
        val serviceBindIntent = Intent(this, ScreenPresentationService::class.java)
        bindService(serviceBindIntent, connection, BIND_AUTO_CREATE)
    }

    override fun onStart() {
        super.onStart()
        Handler(Looper.getMainLooper()).postDelayed(
            {
                startViceScreenService()
            },
            1000
        )
    }

    override fun onStop() {
        super.onStop()
        Log.w("BASE", "STOPPED")
    }

    override fun onResume() {
        super.onResume()
        Log.w("BASE", "RESUME")
        bindViceServiceService()

    }

    override fun onPause() {
        super.onPause()
        // This balances the bind made in onResume, so the activity drops its binding whenever it
        // leaves the foreground.
        unbindService(connection)
    }


    override fun onDestroy() {
        super.onDestroy()
    }
}

// ChildFragmentSlideshowDetail reaches the customer display service as getMService().
fun BaseActivity.getMService() = mService
