/*
 * Builds a plain-text report of one payment, covering its notification text, app package, parsed
 * fields and spoken line. It then opens the system share chooser so the user can send it through
 * any app that accepts text.
 */
package com.caltevio.speaker.ui

import android.content.Context
import android.content.Intent
import com.caltevio.speaker.data.PaymentEntity

/** "Report a wrong announcement": copy the payment facts to a share sheet. */
object Report {
    fun share(ctx: Context, p: PaymentEntity) {
        val appLabel = "Alex's Speaker 3.3.0"
        val titleSuffix = ": wrong announcement report"
        // Because this uses string concatenation, a null field such as person appears in the body
        // as the text "null".
        val body = appLabel + titleSuffix + "\n" +
                "Please review before sending. This contains the notification text." + "\n" +
                "\n" +
                "Notification text: " + p.rawText + "\n" +
                "App package: " + p.pkg + "\n" +
                "Parsed: amount=" + p.amount +
                ", direction=" + p.direction +
                ", source=" + p.source +
                ", person=" + p.person + "\n" +
                "Spoken: " + p.spoken + "\n" + "\n" +
                "What was wrong (write here):" + "\n"
        // With ACTION_SEND and text/plain, any app that takes shared text can receive the subject
        // and body.
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "Speaker report")
            .putExtra(Intent.EXTRA_TEXT, body)
        // FLAG_ACTIVITY_NEW_TASK lets the chooser start even when ctx is not an Activity.
        ctx.startActivity(Intent.createChooser(send, "Send report").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
