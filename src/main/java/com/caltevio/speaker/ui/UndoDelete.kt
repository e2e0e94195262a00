/*
 * Offers undo after a payment is deleted. A long snackbar with an Undo action waits for the user.
 * Only if they tap it is the captured entity written back and the reload counter bumped.
 */
package com.caltevio.speaker.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableIntState

import com.caltevio.speaker.data.PaymentEntity
import com.caltevio.speaker.service.SpeakerCore

suspend fun undoDelete(
    snackbar: SnackbarHostState,
    core: SpeakerCore,
    p: PaymentEntity,
    reload: MutableIntState,
) {
    // This suspends until the snackbar is dismissed, times out or has its action tapped.
    val result = snackbar.showSnackbar(
        message = "Payment deleted",
        actionLabel = "Undo",
        duration = SnackbarDuration.Long,
    )
    // On dismissal or timeout nothing is written, so the deletion stands.
    if (result == SnackbarResult.ActionPerformed) {
        core.db.payments()
            .reinsert(
                p,
            )
        reload.intValue = reload.intValue + 1
    }
}
