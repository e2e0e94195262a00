/*
 * Saves the payment's person as a contact, with the first name taken from Names.firstName.
 */
package com.caltevio.speaker.ui

import androidx.compose.runtime.MutableState
import com.caltevio.speaker.core.Names
import com.caltevio.speaker.data.ContactEntity
import com.caltevio.speaker.data.PaymentEntity
import com.caltevio.speaker.service.SpeakerCore

private suspend fun savePaymentContact(core: SpeakerCore, p: MutableState<PaymentEntity>) {
    // The person must be non-null here, or the !! throws.
    core.db.contacts().upsert(ContactEntity(p.value.person!!, Names.firstName(p.value.person!!)))
}
