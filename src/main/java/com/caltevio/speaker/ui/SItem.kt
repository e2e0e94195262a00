package com.caltevio.speaker.ui

import androidx.compose.runtime.Composable

// ── Settings-search index ─────────────────────────────────────
/** A searchable settings entry; [content] renders its control. */
private class SItem(val section: String, val title: String, val keywords: String, val content: @Composable () -> Unit)
