/*
 * Each emitted contact list replaces the core's contacts map as a whole, keyed by match with
 * display as the value.
 */
package com.caltevio.speaker.service

import com.caltevio.speaker.data.ContactEntity
import kotlinx.coroutines.flow.FlowCollector

/** Mirrors the stored contacts into the core's match-to-display map. */
internal class ContactsCollector(
    private val core: SpeakerCore
) : FlowCollector<List<ContactEntity>> {
    override suspend fun emit(value: List<ContactEntity>) {
        // When two contacts share a match key, the later entry's display wins.
        core.contacts = value.associate { it.match to it.display }
    }
}
