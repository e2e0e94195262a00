/*
 * Builds one string from a notification's text fields for later filtering and parsing. Packages
 * that `PackageFilter.isMessaging` accepts contribute only title, text and big text. All others
 * also give the big title, sub text, summary text, ticker text and every inbox line.
 */
package com.caltevio.speaker.service

import android.app.Notification
import android.service.notification.StatusBarNotification
import com.caltevio.speaker.core.PackageFilter

/**
 * Merges the textual fields a notification exposes into one searchable string.
 *
 * Downstream filtering/parsing decides what is a payment.
 */
object Extractor {

    fun text(sbn: StatusBarNotification): String {
        val n: Notification = sbn.notification
        val e = n.extras

        // Messaging apps: only the title, text and big text are read.
        val parts = if (PackageFilter.isMessaging(sbn.packageName)) mutableListOf(
            e.getCharSequence(Notification.EXTRA_TITLE),
            e.getCharSequence(Notification.EXTRA_TEXT),
            e.getCharSequence(Notification.EXTRA_BIG_TEXT),
        ) else {
            val list = mutableListOf(
                e.getCharSequence(Notification.EXTRA_TITLE),
                e.getCharSequence(Notification.EXTRA_TITLE_BIG),
                e.getCharSequence(Notification.EXTRA_TEXT),
                e.getCharSequence(Notification.EXTRA_BIG_TEXT),
                e.getCharSequence(Notification.EXTRA_SUB_TEXT),
                e.getCharSequence(Notification.EXTRA_SUMMARY_TEXT),
                n.tickerText,
            )
            e.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)?.let { list.addAll(it.toList()) }
            list
        }

        // Nulls and blank values are dropped, each value is trimmed, and exact duplicates keep
        // only their first occurrence, so a title "Received 50" and a text "Received 50" yield
        // just "Received 50"; the remaining fields are joined with " | ".
        return parts
            .filterNotNull()
            .map { it.toString().trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .joinToString(" | ")
    }
}
