/*
 * Shows a snackbar confirming a star toggle.
 */
package com.caltevio.speaker.ui

import androidx.compose.material3.SnackbarHostState

import com.caltevio.speaker.data.PaymentEntity

suspend fun starSnackbar(snackbar: SnackbarHostState, p: PaymentEntity) {
    // The message reads p's flag as it was before the toggle, so true means the star is being
    // removed.
    val msg = if (p.starred) {
        "Removed star"
    } else {
        "Starred"
    }
    snackbar.showSnackbar(msg)
}
