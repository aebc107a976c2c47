/*
 * Robolectric tests of the main screen after a login. They cover a password login that leads to
 * ActivityMain, opening every navigation rail item and every setting tab, which rail items a
 * cashier with reduced access sees, and whether some button labels fit their space. Each test
 * prepares state through TestSupport before it builds the activity: downloadedState first, then
 * loginAs where needed, then bindPresentationService.
 */
package my.com.jallevo.pkopitiam.elite

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.navigationrail.NavigationRailView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @Test
    fun loginWithUserPasswordOpensMainScreen() {
        TestSupport.downloadedState()
        TestSupport.bindPresentationService()
        val login = Robolectric.buildActivity(ActivityLogin::class.java).setup().get()

        login.findViewById<EditText>(R.id.password).setText(TestSupport.CASHIER_PASSWORD)
        login.findViewById<android.view.View>(R.id.button_login).performClick()
        // A second tap, as a finger gives it: a disabled button takes the touch without a click.
        val button = login.findViewById<android.view.View>(R.id.button_login)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
        // Advances the main looper by 5 s, so work that the taps scheduled within that time runs
        // before the checks.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)

        // nextStartedActivity removes the intent it returns. The first call must therefore give
        // ActivityMain and the second must give null, which proves there was exactly one start
        // after two taps.
        assertEquals(ActivityMain::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertEquals(null, shadowOf(login).nextStartedActivity)
        // single() fails on zero rows or on several, so the user table must hold exactly one row,
        // and its name must be Ben.
        assertEquals("Ben", TestSupport.query("select NAME from user").single()["NAME"])
    }

    @Test
    fun everyRailItemAndSettingTabOpens() {
        TestSupport.downloadedState()
        TestSupport.loginAs("ADMIN")
        TestSupport.bindPresentationService()
        val main = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        val rail = main.findViewById<NavigationRailView>(R.id.navigation_rail)
        // mapOf keeps insertion order, so the rail is walked in this order and setting comes last.
        // The loop therefore leaves shown holding FragmentSetting, whose pager the tab checks
        // below use.
        val screens = mapOf(
            R.id.dashboard to FragmentDashboard::class.java, R.id.pos_invoice to FragmentPosInvoice::class.java,
            R.id.pos_order to FragmentPosOrder::class.java, R.id.reports to FragmentReport::class.java,
            R.id.settlement to FragmentSettlement::class.java, R.id.shift_close to FragmentShiftClosing::class.java,
            R.id.setting to FragmentSetting::class.java)
        var shown: Fragment? = null
        for ((item, screen) in screens) {
            rail.selectedItemId = item
            // 300 ms of looper time lets the fragment change for the new rail item commit before
            // content_frame is read.
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
            shown = main.supportFragmentManager.findFragmentById(R.id.content_frame)
            assertEquals(screen, shown!!.javaClass)
        }

        val pager = shown!!.requireView().findViewById<ViewPager2>(R.id.container)
        // This order must match the pager's page order: index 0 is ChildFragmentAbout, index 1 is
        // ChildFragmentPosDetail, and so on.
        val tabs = listOf(ChildFragmentAbout::class.java, ChildFragmentPosDetail::class.java,
            ChildFragmentSlideshowDetail::class.java, ChildFragmentProductDetail::class.java,
            ChildFragmentVoucherDetail::class.java, ChildFragmentCloudSyncNew::class.java,
            ChildFragmentDatabaseManagement::class.java)
        for ((index, tab) in tabs.withIndex()) {
            pager.setCurrentItem(index, false)
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
            // Checking isResumed, not mere presence, tells the shown page apart from pages the
            // pager keeps created off screen.
            assertTrue(shown.childFragmentManager.fragments.any { it.javaClass == tab && it.isResumed })
        }
    }

    @Test
    fun cashierSeesOnlyGrantedRailItems() {
        TestSupport.downloadedState()
        // Starts from TestSupport.accessList(true) with VIEW_REPORTS and VIEW_GENERAL set to NO.
        // The checks expect this to hide reports and setting while settlement and pos_order stay
        // visible.
        val access = TestSupport.accessList(true).put("VIEW_REPORTS", "NO").put("VIEW_GENERAL", "NO")
        TestSupport.loginAs("CASHIER", access, "Ben", "2")
        TestSupport.bindPresentationService()
        val main = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        val menu = main.findViewById<NavigationRailView>(R.id.navigation_rail).menu

        assertFalse(menu.findItem(R.id.reports).isVisible)
        assertFalse(menu.findItem(R.id.setting).isVisible)
        assertTrue(menu.findItem(R.id.settlement).isVisible)
        assertTrue(menu.findItem(R.id.pos_order).isVisible)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    fun buttonsWithoutArtShowTheirWholeWord() {
        TestSupport.downloadedState()
        TestSupport.loginAs("ADMIN")
        TestSupport.bindPresentationService()
        val main = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val label = main.findViewById<ViewGroup>(R.id.open_drawer).getChildAt(0) as TextView
        // The bottom of the last text line must fit inside the content height, which is the height
        // minus top and bottom padding. A word pushed onto a line below that limit would be cut
        // off.
        assertTrue(label.layout.getLineBottom(label.lineCount - 1) <= label.height - label.totalPaddingTop - label.totalPaddingBottom)

        for (screen in listOf(ActivityActivation::class.java, ActivityLogin::class.java)) {
            // ActivityActivation and ActivityLogin are each built fresh. Beside its
            // general_setting_button, each must show a visible TextView whose text is exactly
            // General Setting.
            val button = Robolectric.buildActivity(screen).setup().get().findViewById<View>(R.id.general_setting_button)
            val beside = button.parent as ViewGroup
            assertTrue((0 until beside.childCount).map { beside.getChildAt(it) }
                .any { it is TextView && it.isShown && it.text == "General Setting" })
        }
    }
}
