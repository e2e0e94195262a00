/*
 * Flips a payment's starred flag in the database, then bumps a shared counter so observers reload.
 */
package com.caltevio.speaker.ui

import androidx.compose.runtime.MutableIntState

import com.caltevio.speaker.data.PaymentEntity
import com.caltevio.speaker.service.SpeakerCore

suspend fun toggleStar(core: SpeakerCore, p: PaymentEntity, reload: MutableIntState) {
    core.db.payments()
        .setStarred(
            p.id,
            !p.starred,
        )
    // The counter changes only after the database write returns, so a reload sees the new flag.
    reload.intValue = reload.intValue + 1
}
