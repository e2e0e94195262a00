/*
 * Holds the current speaker status in one shared StateFlow that collectors observe.
 */
package com.caltevio.speaker.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Process-wide live speaker status. */
object StatusHub {
    private val _status = MutableStateFlow(SpeakerStatus())
    val status: StateFlow<SpeakerStatus> = _status

    /**
     * Replaces the status with f applied to the current value.
     */
    fun update(f: SpeakerStatus.() -> SpeakerStatus) {
        _status.value = f(_status.value)
    }
}
