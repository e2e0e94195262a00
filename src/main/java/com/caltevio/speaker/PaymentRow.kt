/*
 * One stored payment as a list row: the source's logo, the person and source, the signed amount
 * (masked while hide amounts is on) and how long ago it came. The whole row is one click target.
 */
package com.caltevio.speaker

import android.text.format.DateUtils
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.caltevio.speaker.core.Fmt
import com.caltevio.speaker.core.Live
import com.caltevio.speaker.data.PaymentEntity
import com.caltevio.speaker.service.SpeakerCore
import com.caltevio.speaker.ui.bankIconRes

/**
 * The 16dp padding, 44dp logo and 16dp gap put the text 76dp from the start, where the home
 * screen's dividers begin. Live.tick moves on every prefs write, so hiding amounts elsewhere
 * redraws the row.
 */
@Composable
fun PaymentRow(p: PaymentEntity, onClick: () -> Unit) {
    val ctx = LocalContext.current
    val core = remember { SpeakerCore.get(ctx) }
    val tick by Live.tick.collectAsState()
    val hide = remember(tick) { core.prefs.hideAmounts }
    val isIn = p.direction == "IN"
    val cs = MaterialTheme.colorScheme
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A source without a logo of its own gets the messages logo, as in the widget.
        Image(
            painterResource(bankIconRes(p.source) ?: R.drawable.ic_bank_messages),
            null,
            Modifier.size(44.dp).clip(CircleShape),
        )
        // The source moves up to the title when no person was read, and is then not repeated.
        Column(Modifier.weight(1f)) {
            Text(
                p.person ?: p.source ?: "Payment",
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            if (p.person != null && p.source != null) {
                Text(p.source, color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 1)
            }
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(
                Fmt.signed(p.amount, isIn, hide),
                color = if (isIn) cs.primary else cs.error,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                DateUtils.getRelativeTimeSpanString(p.time).toString(),
                color = cs.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
