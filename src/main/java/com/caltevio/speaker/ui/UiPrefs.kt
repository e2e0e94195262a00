/*
 * Keeps six appearance settings in Compose state, seeded from Prefs, so composables that read them
 * recompose when they change. Edits stay in memory until save copies them to Prefs, and reload
 * throws them away by copying Prefs back.
 */
package com.caltevio.speaker.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.caltevio.speaker.core.Prefs

/**
 * Live, observable mirror of the appearance prefs. Holding the values in
 * Compose state lets the UI pick up edits immediately; [save] writes them
 * back to [Prefs].
 */
class UiPrefs(private val p: Prefs) {
    var theme by mutableStateOf(p.theme)
    var dynamic by mutableStateOf(p.dynamicColor)
    var contrast by mutableStateOf(p.highContrast)
    /**
     * Float state holds fontScale as a primitive, so the value is not boxed.
     */
    var fontScale by mutableFloatStateOf(p.fontScale)
    var accent by mutableStateOf(p.accent)
    var amoled by mutableStateOf(p.amoled)

    /** Pulls the values stored in [Prefs] back into state. */
    fun reload() {
        // Each assignment changes state, so any UI reading these values recomposes with the stored
        // ones.
        theme = p.theme
        dynamic = p.dynamicColor
        contrast = p.highContrast
        fontScale = p.fontScale
        accent = p.accent
        amoled = p.amoled
    }

    /** Persists the current values to [Prefs]. */
    fun save() {
        p.theme = theme
        p.dynamicColor = dynamic
        p.highContrast = contrast
        p.fontScale = fontScale
        p.accent = accent
        p.amoled = amoled
    }
}
