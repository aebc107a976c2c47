/*
 * Drives the order screen with a second display attached and checks the customer-facing
 * presentation at each stage: the stall advertisement while idle, the cart line and totals once an
 * item is added, the payment prompt and mode during checkout, the finalize panel on completion,
 * and the return to the idle prompt afterwards. All interaction goes through the OrderScreen and
 * checkout helpers, and the presentation is only read.
 */
package my.com.jallevo.pkopitiam.elite

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TABLET)
class CustomerDisplayTest {

    @Test
    fun secondDisplayShowsStallAdvertisementAndFollowsTheOrderThroughCheckout() {
        val screen = OrderScreen(position = "ADMIN") {
            // The customer-facing screen of the counter, and the overlay permission activation asks for.
            ShadowDisplayManager.addDisplay("w800dp-h480dp")
            ShadowSettings.setCanDrawOverlays(true)
        }
        // Reads the service's private presentation by reflection, so renaming the customerDisplay
        // field breaks this test at run time, not at compile time.
        val display = ScreenPresentationService::class.java.getDeclaredField("customerDisplay")
            .apply { isAccessible = true }.get(screen.activity.mService!!) as CustomerDisplay
        val shown = display.window!!.decorView
        assertTrue(display.isShowing)
        // Robolectric's built-in display has id 0, so id 1 means the presentation went to the
        // display added in the setup block.
        assertEquals(1, (display.display.displayId))
        assertEquals("Kopi Corner", shown.text(R.id.stall_name))
        TestSupport.waitFor { display.advertisingPage.adapter?.count == 1 }
        assertEquals(View.VISIBLE, shown.findViewById<View>(R.id.advertising_frame).visibility)
        assertEquals("May I have your order please", shown.text(R.id.instruction))

        screen.openProduct("Kopi O")
        assertEquals(View.VISIBLE, shown.findViewById<View>(R.id.order_frame).visibility)
        screen.variation("Extra shot", R.id.plus)
        screen.addToCart(1)
        val lines = shown.findViewById<RecyclerView>(R.id.cart_recycler_view)
        // The display reloads 300 ms after the order screen's background reload has posted its list.
        TestSupport.waitFor { settle(); lines.childCount == 1 }
        assertEquals("Kopi O|2.50|X1", listOf(R.id.name, R.id.amount, R.id.var_quantity).joinToString("|") { lines.getChildAt(0).text(it) })
        // Kopi O at 2.50 plus one Extra shot at 1.00 gives 3.50, while the line itself shows only
        // the product price.
        assertEquals("3.50|3.50", shown.text(R.id.total_rounded) + "|" + shown.text(R.id.pay_amount))

        val checkout = screen.checkout()
        assertEquals("Please inform your mode of payment and proceed with your purchases", shown.text(R.id.instruction))
        checkout.payByCash()
        assertEquals(R.drawable.money, shadowOf(shown.findViewById<ImageView>(R.id.payment_mode).drawable).createdFromResId)
        checkout.keyCash("500")
        val done = checkout.complete()
        assertEquals(View.VISIBLE, shown.findViewById<View>(R.id.customer_finalize_frame).visibility)

        screen.finishCheckout(done)
        // The order frame is hidden only after a later reload, so this loops with settling rather
        // than checking once.
        TestSupport.waitFor { settle(); shown.findViewById<View>(R.id.order_frame).visibility == View.GONE }
        assertEquals(View.GONE, shown.findViewById<View>(R.id.customer_finalize_frame).visibility)
        assertEquals(View.GONE, shown.findViewById<View>(R.id.order_frame).visibility)
        assertEquals("May I have your order please", shown.text(R.id.instruction))
    }
}
