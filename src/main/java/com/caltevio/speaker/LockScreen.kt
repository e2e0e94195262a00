/*
 * What MainActivity shows while the app lock is in force: a lock badge, a line saying why, and a
 * button that asks for the device's own screen-lock credential again.
 */
package com.caltevio.speaker

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.caltevio.speaker.ui.IconBadge

/**
 * Shows nothing of the payments. [onUnlock] is MainActivity's prompt, which ignores a tap while
 * the credential screen is already up.
 */
@Composable
fun LockScreen(onUnlock: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            IconBadge(Icons.Filled.Lock, 72.dp, cs.primaryContainer, cs.onPrimaryContainer)
            Text("Payments are locked", style = MaterialTheme.typography.titleLarge)
            Text(
                "Unlock with your phone's screen lock to see your payments.",
                color = cs.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
            Button(onClick = onUnlock) { Text("Unlock") }
        }
    }
}
