/*
 * Stores a new category name for the payment held in a state holder.
 */
package com.caltevio.speaker.ui

import androidx.compose.runtime.MutableState

import com.caltevio.speaker.data.PaymentEntity
import com.caltevio.speaker.service.SpeakerCore

suspend fun setCategory(core: SpeakerCore, category: String, p: MutableState<PaymentEntity>) {
    // Only the database row changes here; p.value is not updated and no reload counter is bumped.
    core.db.payments()
        .setCategory(
            p.value.id,
            category,
        )
}
