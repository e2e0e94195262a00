/*
 * Draws one tappable tile with an icon above a label, taking its colours from the Material colour
 * scheme; the emphasized flag swaps both background and content colour, and the enabled flag both
 * blocks taps and dims the content.
 */
package com.caltevio.speaker.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

// ActionTile is a tappable tile that stacks an icon above a label and
// changes its colours when it is emphasized or disabled.
@Composable
private fun ActionTile(
    icon: ImageVector,
    label: String,
    modifier: Modifier = Modifier,
    emphasized: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    // Background and content colour are chosen as matched pairs, primary with onPrimary and
    // surfaceContainerLow with onSurface, so the label keeps its contrast either way.
    val bg = if (emphasized) cs.primary else cs.surfaceContainerLow
    val onPrimary = if (emphasized) cs.onPrimary else cs.onSurface
    // Clip comes before background so the fill takes the large shape, and clickable comes before
    // padding so the padded area also takes taps.
    Column(
        modifier = modifier
            .clip(MaterialTheme.shapes.large)
            .background(bg)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // When disabled, icon and label keep their colour at 0.38 alpha, but the background stays
        // undimmed.
        val iconTint = if (enabled) onPrimary else onPrimary.copy(alpha = 0.38f)
        Icon(icon, contentDescription = null, modifier = Modifier.size(26.dp), tint = iconTint)
        // With maxLines = 1, a long label is cut off rather than making the tile taller.
        Text(
            label,
            color = if (enabled) onPrimary else onPrimary.copy(alpha = 0.38f),
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
