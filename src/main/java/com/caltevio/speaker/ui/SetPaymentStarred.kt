/*
 * Writes the starred flag held in the payment state back to the payments table, keyed by id.
 */
package com.caltevio.speaker.ui

import androidx.compose.runtime.MutableState
import com.caltevio.speaker.data.PaymentEntity
import com.caltevio.speaker.service.SpeakerCore

private suspend fun setPaymentStarred(core: SpeakerCore, p: MutableState<PaymentEntity>) {
    core.db.payments().setStarred(p.value.id, p.value.starred)
}
