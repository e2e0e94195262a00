/*
 * Two card builders for a lazy list both read one shared State list of payments. Reading its value
 * during composition makes them redraw when the list changes. The payments card draws every entry,
 * and tapping one replays it through the core's speech engine. The last-spoken card shows only the
 * first entry and copies it on tap.
 */
package com.caltevio.speaker.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caltevio.speaker.PaymentRow
import com.caltevio.speaker.data.PaymentEntity
import com.caltevio.speaker.service.SpeakerCore

// Card listing the recent payments; tapping a row speaks it again.
@Composable
private fun LazyItemScope.paymentsCard(last3: State<List<PaymentEntity>>, cs: ColorScheme, core: SpeakerCore) {
    SoftCard(Modifier.fillMaxWidth()) {
        // A divider goes before every row except the first, so n rows get n−1 dividers; for
        // example, three payments give two dividers.
        last3.value.forEachIndexed { i, p ->
            if (i > 0)
                // The divider is inset 76dp from the start and uses outlineVariant at half alpha.
                HorizontalDivider(
                    Modifier.padding(start = 76.dp),
                    color = cs.outlineVariant.copy(alpha = 0.5f)
                )
            // The lambda captures this row's p, so a tap speaks that payment's own text rather
            // than the newest one.
            PaymentRow(p) { core.engine.speak(p.spoken) }
        }
    }
}

// Card showing the most recently spoken text; tapping it copies the text to the clipboard.
@Composable
private fun LazyItemScope.lastSpokenCard(cs: ColorScheme, ctx: Context, last3: State<List<PaymentEntity>>) {
    // The list is read when the click happens, so the copied text matches what the card currently
    // shows; "Spoken" is only the clip's label.
    SoftCard(
        Modifier.fillMaxWidth(),
        onClick = {
            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("Spoken", last3.value.first().spoken))
            Toast.makeText(ctx, "Copied", Toast.LENGTH_SHORT).show()
        },
        color = cs.surfaceContainer
    ) {
        Row(
            Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // A null content description marks the icon as decorative for accessibility.
            Icon(
                Icons.Default.VolumeUp,
                null,
                tint = cs.primary,
                modifier = Modifier.size(20.dp)
            )
            Column {
                Text(
                    "LAST SPOKEN · TAP TO COPY",
                    style = MaterialTheme.typography.labelSmall,
                    color = cs.onSurfaceVariant
                )
                // This card needs a non-empty list, because first() throws NoSuchElementException
                // on an empty one.
                Text(
                    last3.value.first().spoken,
                    modifier = Modifier.padding(top = 2.dp),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
