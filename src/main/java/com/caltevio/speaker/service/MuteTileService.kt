/*
 * Quick Settings tile that toggles announcements and mirrors their state. `onClick` applies the
 * same "on" test as `refresh`, flips the state through `Muter`, then redraws. `refresh` also runs
 * whenever the panel starts listening.
 */
package com.caltevio.speaker.service

import android.graphics.drawable.Icon
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.caltevio.speaker.R

/**
 * Quick Settings tile: one tap to mute / resume, no need to open the app.
 * Also reflects the state when the panel is opened.
 */
class MuteTileService : TileService() {

    override fun onStartListening() = refresh()

    override fun onClick() {
        val prefs = SpeakerCore.get(this).prefs
        // "On" means enabled and not currently within a mute deadline.
        val on = prefs.enabled && prefs.mutedUntil <= System.currentTimeMillis()
        // When on, a tap disables announcements. When off, either because they are disabled or
        // because a mute deadline is still running, `Muter.resume` is called.
        if (on) Muter.setEnabled(this, false) else Muter.resume(this)
        refresh()
    }

    private fun refresh() {
        // If `qsTile` is null there is nothing to update.
        val tile = qsTile ?: return
        val pr = SpeakerCore.get(this).prefs
        val on = pr.enabled && pr.mutedUntil <= System.currentTimeMillis()
        tile.state = if (on) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.label = "Payment speaker"
        tile.icon = Icon.createWithResource(this, R.drawable.ic_tile)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tile.subtitle = if (on) "On" else "Muted"
        }
        tile.updateTile()
    }
}
