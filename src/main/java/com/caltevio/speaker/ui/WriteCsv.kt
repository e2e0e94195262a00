/*
 * Writes the current payment list as UTF-8 CSV text to the document at the given URI.
 */
package com.caltevio.speaker.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.caltevio.speaker.data.Export
import com.caltevio.speaker.data.PaymentEntity

fun writeCsv(context: Context, uri: Uri, rows: MutableState<List<PaymentEntity>>) {
    // Mode "wt" truncates the file, so overwriting a longer file leaves no trailing old bytes.
    val out = context.contentResolver.openOutputStream(uri, "wt")
    // A null stream throws here, and exportCsv reports that as a failed save.
    out!!.use { stream ->
        // Prefix a UTF-8 byte order mark
        val text = "\uFEFF" + Export.toCsv(
            rows.value,
        )
        stream.write(text.toByteArray(Charsets.UTF_8))
    }
}
