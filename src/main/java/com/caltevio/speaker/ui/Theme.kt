/*
 * The app's look, built from the appearance prefs: light, dark or system theme, the wallpaper's
 * dynamic colours (Android 12+) or a scheme grown from the chosen accent, pure black for AMOLED
 * screens in dark mode, a high-contrast text option and the app's own font scale. Also holds
 * setSpeakerContent, which every activity uses to show Compose content in that theme, the window
 * flags (keep screen on, secure screen) and the brand gradient of the home screen's hero card.
 */
package com.caltevio.speaker.ui

import android.app.Activity
import android.os.Build
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import com.caltevio.speaker.core.Prefs
import com.caltevio.speaker.service.SpeakerCore

/** Accent name (Prefs.accent, "green" by default) to its seed colour; any other name gets green. */
private val accents = mapOf("green" to Color(0xFF1E8E3E))

/**
 * A scheme grown from one seed: the seed itself is the light primary, and the containers and the
 * dark-mode roles are the seed mixed towards white or black.
 */
private fun accentScheme(seed: Color, dark: Boolean): ColorScheme =
    if (dark) darkColorScheme(
        primary = lerp(seed, Color.White, 0.35f),
        onPrimary = lerp(seed, Color.Black, 0.7f),
        primaryContainer = lerp(seed, Color.Black, 0.55f),
        onPrimaryContainer = lerp(seed, Color.White, 0.75f),
        secondaryContainer = lerp(seed, Color.Black, 0.65f),
        onSecondaryContainer = lerp(seed, Color.White, 0.75f),
    ) else lightColorScheme(
        primary = seed,
        onPrimary = Color.White,
        primaryContainer = lerp(seed, Color.White, 0.8f),
        onPrimaryContainer = lerp(seed, Color.Black, 0.6f),
        secondaryContainer = lerp(seed, Color.White, 0.86f),
        onSecondaryContainer = lerp(seed, Color.Black, 0.6f),
    )

/**
 * theme is "dark", "system" (follow the phone) or anything else for light. Dynamic colour wins
 * over the accent where the phone supports it; AMOLED black applies only in dark mode. The font
 * scale multiplies the phone's own.
 */
@Composable
fun SpeakerTheme(ui: UiPrefs, content: @Composable () -> Unit) {
    val dark = when (ui.theme) {
        "dark" -> true
        "system" -> isSystemInDarkTheme()
        else -> false
    }
    val ctx = LocalContext.current
    var scheme = if (ui.dynamic && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        if (dark) dynamicDarkColorScheme(ctx) else dynamicLightColorScheme(ctx)
    } else {
        accentScheme(accents[ui.accent] ?: accents.getValue("green"), dark)
    }
    if (dark && ui.amoled) {
        scheme = scheme.copy(background = Color.Black, surface = Color.Black, surfaceContainerLowest = Color.Black)
    }
    // High contrast takes the secondary text and outlines to full black or white.
    if (ui.contrast) {
        val ink = if (dark) Color.White else Color.Black
        scheme = scheme.copy(onBackground = ink, onSurface = ink, onSurfaceVariant = ink, outline = ink)
    }
    val d = LocalDensity.current
    CompositionLocalProvider(LocalDensity provides Density(d.density, d.fontScale * ui.fontScale)) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}

/**
 * setContent inside [SpeakerTheme], with the appearance read from the shared core's prefs when
 * the content is first composed.
 */
fun ComponentActivity.setSpeakerContent(content: @Composable () -> Unit) {
    setContent {
        val ui = remember { UiPrefs(SpeakerCore.get(this@setSpeakerContent).prefs) }
        SpeakerTheme(ui, content)
    }
}

/** Sets or clears keep-screen-on and FLAG_SECURE (no screenshots, blank in recents) from [prefs]. */
fun applyWindowFlags(activity: Activity, prefs: Prefs) {
    val w = activity.window
    if (prefs.keepScreenOn) w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    else w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    if (prefs.secureScreen) w.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    else w.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
}

/**
 * The hero card's gradient. It starts from the darker of primary and primaryContainer (primary in
 * light mode, the container in dark), so white text stays readable on it either way.
 */
@Composable
fun brandBrush(): Brush {
    val cs = MaterialTheme.colorScheme
    val base = if (cs.primary.luminance() < cs.primaryContainer.luminance()) cs.primary else cs.primaryContainer
    return Brush.linearGradient(listOf(base, lerp(base, Color.Black, 0.35f)))
}
