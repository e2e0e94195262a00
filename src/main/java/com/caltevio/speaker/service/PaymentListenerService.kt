/*
 * Receives every posted notification, drops this app's own, group summaries, denylisted packages
 * and those with blank text, and queues the package, extracted text, an id and the title onto an
 * unbounded channel. A single coroutine started in onCreate drains that channel in order and hands
 * each item to SpeakerCore.handle, recording any failure in StatusHub rather than letting it end
 * the loop. Connection callbacks keep StatusHub's listenerConnected flag current: connecting
 * starts KeepAliveService, warms the engine and schedules Watchdog, while disconnecting asks for a
 * rebind and raises an alert. onDestroy cancels the scope, which stops the worker.
 */
package com.caltevio.speaker.service

import android.app.Notification
import android.content.ComponentName
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.caltevio.speaker.core.PackageFilter
import com.caltevio.speaker.core.SpeakerStatus
import com.caltevio.speaker.core.StatusHub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * The core: a NotificationListenerService that reads every posted notification
 * on the phone. It stays fast and dumb: it copies the text off the system
 * object and hands it to a channel, where a single worker coroutine passes it
 * on to SpeakerCore. This service does NOT parse payments.
 */
class PaymentListenerService : NotificationListenerService() {

    /**
     * SupervisorJob keeps one failing child from cancelling the whole scope, and
     * Dispatchers.Default keeps handle calls off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * With unlimited capacity trySend never fails for lack of room, so onNotificationPosted never
     * waits on the worker; the queue simply grows if the worker falls behind.
     */
    private val inbox = Channel<Item>(Channel.UNLIMITED)

    private data class Item(val pkg: String, val text: String, val id: String, val sender: String?)

    override fun onCreate() {
        super.onCreate()
        // Single ordered worker: one item at a time.
        scope.launch {
            for (item in inbox) {
                // The runCatching sits inside the loop, so an exception ends only the current item
                // and the for loop keeps draining.
                runCatching {
                    SpeakerCore.get(this@PaymentListenerService)
                        .handle(item.pkg, item.text, item.id, item.sender)
                }.onFailure { e ->
                    // Never crash, but never die silently either: record it so
                    // the dashboard can tell the user something is off.
                    StatusHub.update { copy(lastError = "Parse/speak: ${e.message}") }
                }
            }
        }
    }

    override fun onListenerConnected() {
        StatusHub.update { copy(listenerConnected = true) }
        KeepAliveService.start(this)
        // Pull the TTS engine into memory now so the first real payment is
        // instant, and (re)arm periodic restart requests behind the scenes.
        SpeakerCore.get(this).engine.warmUp()
        Watchdog.schedule(this)
    }

    override fun onListenerDisconnected() {
        StatusHub.update { copy(listenerConnected = false) }
        runCatching {
            // Any exception from requestRebind is swallowed, so the alert below is still raised.
            requestRebind(ComponentName(this, PaymentListenerService::class.java))
        }
        Alerts.listenerLost(this)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (sbn.packageName == packageName) return            // ignore our own
        // Summaries of a group are skipped, so only the group's child notifications get queued.
        if ((sbn.notification.flags and Notification.FLAG_GROUP_SUMMARY) != 0) return // skip group summaries
        val pkg = sbn.packageName
        if (PackageFilter.isDenylisted(pkg)) return

        val text = Extractor.text(sbn)
        if (text.isBlank()) return
        // The title extra may be absent, so sender stays nullable all the way into handle.
        val sender = sbn.notification.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
        // Unbounded inbox: the worker drains it in order.
        inbox.trySend(Item(pkg, text, notifId(sbn, text), sender))
    }

    /**
     * For package "a.b", key "k", when 5 and a text hash h, this gives "a.b|k|5|h"; an update to
     * the same notification with new text gets a new id.
     */
    private fun notifId(sbn: StatusBarNotification, text: String) =
        "${sbn.packageName}|${sbn.key}|${sbn.notification.`when`}|${text.hashCode()}"

    override fun onDestroy() {
        // Cancelling the scope stops the worker loop before the service itself is torn down.
        scope.cancel()
        super.onDestroy()
    }
}
