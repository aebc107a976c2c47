/*
 * Holds the device's displays as read from the system DisplayManager, behind a lazily created
 * shared instance; init must run before displays is read, because it stays null until then.
 */
package my.com.jallevo.pkopitiam.elite

import android.content.Context
import android.hardware.display.DisplayManager
import android.view.Display

class ScreenManager {

    var displays: Array<Display>? = null
        private set

    private val TAG = "ScreenManager"

    fun init(context: Context) {
        val mDisplayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        this.displays = mDisplayManager.displays
    }

    companion object {

        var manager: ScreenManager? = null

        /**
         * Double-checked creation: the lock is taken only while manager is still null, and the
         * second check inside it keeps two threads from both creating an instance.
         */
        fun getInstance(): ScreenManager? {
            if (manager == null) {
                synchronized(ScreenManager::class.java) {
                    if (manager == null) {
                        manager = ScreenManager()
                    }
                }
            }
            return manager
        }
    }

}
