/*
 * Deletes the payment row whose id is held in the given state; the state is not changed.
 */
package com.caltevio.speaker.ui

import androidx.compose.runtime.MutableState
import com.caltevio.speaker.data.PaymentEntity
import com.caltevio.speaker.service.SpeakerCore

private suspend fun deletePayment(core: SpeakerCore, p: MutableState<PaymentEntity>) {
    core.db.payments().deleteById(p.value.id)
}
