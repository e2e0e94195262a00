/*
 * Runs the CSV write on the IO dispatcher and reports the outcome in a snackbar. Any exception
 * from opening or writing the file becomes the failure message instead of propagating.
 */
package com.caltevio.speaker.ui

import android.content.Context
import android.net.Uri

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.caltevio.speaker.data.PaymentEntity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun exportCsv(
    snackbar: SnackbarHostState,
    context: Context,
    uri: Uri,
    rows: MutableState<List<PaymentEntity>>,
) {
    val saved = runCatching {
        withContext(Dispatchers.IO) {
            writeCsv(
                context,
                uri,
                rows,
            )
        }
    }.isSuccess
    // The count comes from the list size; for example, 12 rows gives "Saved 12 payments".
    val msg = if (saved) {
        "Saved ${rows.value.size} payments"
    } else {
        "Couldn't save the file"
    }
    snackbar.showSnackbar(msg)
}
