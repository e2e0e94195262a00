/*
 * The main UI once the app is unlocked: the home screen, with a bar underneath that leads to the
 * two screens nothing else opens, export and backup (HistoryActivity) and diagnostics and tools
 * (ToolsActivity). The setup wizard is reached from the home screen's own status card.
 */
package com.caltevio.speaker

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.caltevio.speaker.service.SpeakerCore
import com.caltevio.speaker.ui.HistoryActivity
import com.caltevio.speaker.ui.HomeScreen
import com.caltevio.speaker.ui.ToolsActivity
import com.caltevio.speaker.ui.UiPrefs

/** [ui] is the appearance state of MainActivity's SpeakerTheme; no screen here edits it. */
@Composable
fun Root(core: SpeakerCore, ui: UiPrefs) {
    val ctx = LocalContext.current
    Scaffold(
        bottomBar = {
            // Both buttons take half the width; navigationBarsPadding keeps them above the
            // gesture bar, since MainActivity draws edge to edge.
            Row(
                Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedButton(
                    onClick = { ctx.startActivity(Intent(ctx, HistoryActivity::class.java)) },
                    modifier = Modifier.weight(1f),
                ) { Text("Export and backup", textAlign = TextAlign.Center) }
                OutlinedButton(
                    onClick = { ctx.startActivity(Intent(ctx, ToolsActivity::class.java)) },
                    modifier = Modifier.weight(1f),
                ) { Text("Diagnostics and tools", textAlign = TextAlign.Center) }
            }
        },
    ) { pad ->
        Box(Modifier.padding(pad)) { HomeScreen(core) }
    }
}
