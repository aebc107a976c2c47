package my.saradise.oohapos

import android.app.Presentation
import android.content.Context
import android.os.Build
import android.view.Display
import android.view.WindowManager

/**
 * The base of the customer display: a Presentation on the second display. It is shown from
 * ScreenPresentationService's context, not an activity's, so from Android 8 on its window is an
 * application overlay (on Android 8 the service sets that type too). From
 * Android 12 on a Presentation builds its own window context for the presentation type, and a
 * window of another type is refused there, so the type is left as it is.
 */
open class BasePresentation(outerContext: Context, display: Display) : Presentation(outerContext, display) {
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            window?.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
        }
    }
}
