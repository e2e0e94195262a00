/*
 * Builds one RemoteViews and applies it to every placed instance of this widget. It shows the
 * newest payment, whether the app is listening, and today's incoming total and count. onUpdate and
 * refreshAsync both run refresh on the IO dispatcher, and tapping the widget opens MainActivity.
 */
package com.caltevio.speaker.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.text.format.DateUtils
import android.widget.RemoteViews
import com.caltevio.speaker.MainActivity
import com.caltevio.speaker.R
import com.caltevio.speaker.core.Analytics
import com.caltevio.speaker.core.Fmt
import com.caltevio.speaker.core.StatusHub
import com.caltevio.speaker.data.AppDb
import com.caltevio.speaker.service.SpeakerCore
import com.caltevio.speaker.setup.StatusChecks
import com.caltevio.speaker.ui.bankIconRes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Home-screen widget: last payment, speaker status, today's incoming total.
 * Tap opens the app.
 */
class LastPaymentWidget : AppWidgetProvider() {

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        // goAsync keeps the broadcast alive after onUpdate returns; finish in the finally block
        // releases it even when refresh throws.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch { try { refresh(ctx) } finally { pending.finish() } }
    }

    companion object {
        fun refreshAsync(ctx: Context) {
            // runCatching drops any failure from refresh here instead of letting it escape the
            // coroutine.
            CoroutineScope(Dispatchers.IO).launch { runCatching { refresh(ctx) } }
        }

        suspend fun refresh(ctx: Context) {
            val mgr = AppWidgetManager.getInstance(ctx)
            val ids = mgr.getAppWidgetIds(ComponentName(ctx, LastPaymentWidget::class.java))
            // With no widgets placed there is nothing to draw, so the database queries are
            // skipped.
            if (ids.isEmpty()) return

            val dao = AppDb.get(ctx).payments()
            // Takes the first row the search returns, leaving last null when it returns none.
            val last = dao.search("", "", 0L, 1).firstOrNull()
            val access = StatusChecks.notificationAccess(ctx)
            val tts = StatusHub.status.value.ttsReady
            // The status reads Listening only when notification access and TTS readiness both
            // hold.
            val ready = access && tts

            val v = RemoteViews(ctx.packageName, R.layout.widget_last_payment)
            v.setTextViewText(R.id.w_status, if (ready) "Listening" else "Not listening: open app")
            // Logo of the last payment's source, or a generic messages icon.
            v.setImageViewResource(R.id.w_icon, bankIconRes(last?.source) ?: R.drawable.ic_bank_messages)

            if (last == null) {
                v.setTextViewText(R.id.w_amount, "No payments yet")
                v.setTextViewText(R.id.w_detail, "")
            } else {
                // Any direction other than IN shows as outgoing, so an IN payment renders as "+ "
                // followed by the text from Fmt.money.
                val sign = if (last.direction == "IN") "+ " else "- "
                val hide = SpeakerCore.get(ctx).prefs.hideAmounts
                v.setTextViewText(R.id.w_amount, sign + Fmt.money(last.amount, hide))
                v.setTextViewText(
                    R.id.w_detail,
                    listOfNotNull(last.person, last.source,
                        DateUtils.getRelativeTimeSpanString(last.time).toString())
                        .joinToString(" · ")
                )
            }

            val hide = SpeakerCore.get(ctx).prefs.hideAmounts
            // Sums IN payments since the start of the current day; with cnt 3, the text reads
            // Today, then the formatted total, then (3).
            val start = Analytics.startOfDay(System.currentTimeMillis())
            val today = dao.sum("IN", start)
            v.setTextViewText(R.id.w_today, "Today ${Fmt.money(today.total, hide)} (${today.cnt})")

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across refreshes.
            val open = PendingIntent.getActivity(
                ctx, 0, Intent(ctx, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            v.setOnClickPendingIntent(R.id.w_root, open)

            ids.forEach { mgr.updateAppWidget(it, v) }
        }
    }
}
