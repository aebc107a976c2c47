/*
 * Bound service that shows a CustomerDisplay on the device's second screen and passes commands
 * from bound clients on to it. onCreate reads the displays through its own ScreenManager instance,
 * then builds and shows the display once. Clients reach the service through LocalBinder and call
 * the forwarding methods, each of which does nothing while no display exists. onDestroy dismisses
 * the display and clears the reference.
 */
package my.com.jallevo.pkopitiam.elite

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import android.view.WindowManager

class ScreenPresentationService : Service() {

    private lateinit var context: Context
    private var customerDisplay: CustomerDisplay? = null
    private val screenManager: ScreenManager = ScreenManager()
    private val mBinder: IBinder = LocalBinder()

    /**
     * On SDK levels up to O the screen is set up only when overlay permission is granted; on later
     * levels it is set up without that check.
     */
    override fun onCreate() {
        super.onCreate()

        Log.w("SERVICE", "CREATED")
        this@ScreenPresentationService.context = this@ScreenPresentationService

        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            if(Settings.canDrawOverlays(this.context)) {
                this.initViceScreen()
            }
        } else {
            this.initViceScreen()
        }
    }

    /**
     * Nothing happens with a single display; with two or more, the one at index 1 is used. A later
     * call reuses the existing CustomerDisplay and only shows it again.
     */
    private fun initViceScreen() {

        this.screenManager.init(this.context)
        val displays = this.screenManager.displays

        // displays was filled by init just above, so it is non-null here.
        if (displays!!.size > 1) {
            if (this@ScreenPresentationService.customerDisplay == null) {
                val display = displays[1]
                this@ScreenPresentationService.customerDisplay = CustomerDisplay(this@ScreenPresentationService.context, display)

                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
                    val window = this@ScreenPresentationService.customerDisplay!!.window
                    val params = window!!.attributes
                    // Inside this branch SDK is at most O, so exactly O gets
                    // TYPE_APPLICATION_OVERLAY and lower levels get TYPE_SYSTEM_ALERT.
                    params.type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
                }

                this@ScreenPresentationService.customerDisplay!!.show()
            } else {
                this@ScreenPresentationService.customerDisplay!!.show()
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder?
    {
        return this@ScreenPresentationService.mBinder
    }

    override fun onUnbind(intent: Intent?): Boolean
    {
        return super.onUnbind(intent)
    }

    override fun onDestroy()
    {
        super.onDestroy()
        // The reference is cleared so that later forwarding calls become no-ops instead of
        // reaching a dismissed display.
        if(this@ScreenPresentationService.customerDisplay != null) {
            this@ScreenPresentationService.customerDisplay!!.dismiss()
            this@ScreenPresentationService.customerDisplay = null

            Log.w("SERVICE", "DESTROYED")
        }
    }

    /**
     * Returned from onBind so clients in the same process can call the service's methods directly.
     */
    inner class LocalBinder : Binder() {
        val service: ScreenPresentationService
            get() = this@ScreenPresentationService
    }

    fun logPerfect() {
        Log.w("SERVICE", "CONNECTED PERFECT")
    }

    fun logTest() {
        Log.w("SERVICE", "CONNECTED TEST")
    }

    /**
     * The advertisement is initialised again before it is shown on every call.
     */
    fun startAdvertisement() {
        if(this@ScreenPresentationService.customerDisplay != null) {
            this@ScreenPresentationService.customerDisplay!!.initAdvertisement()
            this@ScreenPresentationService.customerDisplay!!.showAdvertisement()
        }
    }

    fun stopAdvertisement() {
        if(this@ScreenPresentationService.customerDisplay != null) {
            this@ScreenPresentationService.customerDisplay!!.hideAdvertisement()
        }
    }

    fun changePaymentMode(mode: String) {
        if(this@ScreenPresentationService.customerDisplay != null) {

            Log.w("SERVICE", "CHECK MODE")
            this@ScreenPresentationService.customerDisplay!!.changePaymentMode(mode)
        }
    }

    fun checkOrder() {
        if(this@ScreenPresentationService.customerDisplay != null) {

            Log.w("SERVICE", "CHECK ORDER")
            this@ScreenPresentationService.customerDisplay!!.retrieveCurrentOrder()
        }
    }
    fun changeInstruction(instruction: String) {
        if(this@ScreenPresentationService.customerDisplay != null) {
            this@ScreenPresentationService.customerDisplay!!.changeInstructionText(instruction)
        }
    }
    fun finalizeScreen(turnOn: Boolean) {
        if(this@ScreenPresentationService.customerDisplay != null) {
            this@ScreenPresentationService.customerDisplay!!.triggerCustomerFinalizedScreen(turnOn)
        }
    }

    /**
     * open defaults to true, so a bare call opens the order screen; false closes it.
     */
    fun orderScreen(open: Boolean = true) {
        if(this@ScreenPresentationService.customerDisplay != null) {
            if(open)
            {
                this@ScreenPresentationService.customerDisplay!!.triggerOrderScreen()
            } else {
                this@ScreenPresentationService.customerDisplay!!.closeOrderScreen()
            }
        }
    }

}
