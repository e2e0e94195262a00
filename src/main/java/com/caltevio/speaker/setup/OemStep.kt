package com.caltevio.speaker.setup

import android.content.Intent

/** One settings step with the intents to try, in order. */
data class OemStep(
    val key: String,
    val title: String,
    val how: String,
    val candidates: List<Intent>
)
