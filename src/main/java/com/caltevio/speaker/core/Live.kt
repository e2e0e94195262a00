package com.caltevio.speaker.core

import kotlinx.coroutines.flow.MutableStateFlow

/** Process-wide observable runtime state. */
object Live {
    /** Whether live output is currently on. */
    val enabled = MutableStateFlow(true)

    /** 0 = not muted; otherwise an epoch-millis timestamp until which output is muted. */
    val mutedUntil = MutableStateFlow(0L)

    /** Counter bumped to make observers refresh. */
    val tick = MutableStateFlow(0)
}
