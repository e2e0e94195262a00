/*
 * LastPaymentWidget updated as the launcher asks (an APPWIDGET_UPDATE broadcast) draws the stored
 * payment, the listening state and today's received total.
 */
package com.caltevio.speaker.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import android.widget.TextView
import com.caltevio.speaker.AppTestRunner
import com.caltevio.speaker.R
import com.caltevio.speaker.service.PaymentListenerService
import com.caltevio.speaker.service.TestKit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class LastPaymentWidgetTest {
    @Test
    fun showsTheStoredPayment() {
        // Only the core is used; the second value of the pair is ignored.
        val (core, _) = TestKit.core()
        val app = TestKit.app
        // Lists the app's listener service as an enabled notification listener; the status
        // asserted below is "Listening".
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, PaymentListenerService::class.java).flattenToString())
        runBlocking { core.handle("com.f1soft.esewa", "You have received Rs 1,250 from Hari Shrestha via eSewa.") }

        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // Id 7 must be bound to this provider before the update names it.
        widgets.bindAppWidgetId(7, ComponentName(app, LastPaymentWidget::class.java))
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setComponent(ComponentName(app, LastPaymentWidget::class.java))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(7)))
        // The widget is drawn asynchronously, so this polls until a view exists for id 7.
        TestKit.until { widgets.getViewFor(7) != null }
        val text = { id: Int -> widgets.getViewFor(7).findViewById<TextView>(id)!!.text.toString() }
        // An IN payment is drawn with a "+" and a grouping comma; the today line sums the one
        // payment, with the count in brackets.
        assertEquals("+ Rs 1,250", text(R.id.w_amount))
        // The detail ends with the payment time, so only its prefix is checked.
        assertTrue(text(R.id.w_detail).startsWith("Hari Shrestha · eSewa · "))
        assertEquals("Listening", text(R.id.w_status))
        assertEquals("Today Rs 1,250 (1)", text(R.id.w_today))
    }
}
