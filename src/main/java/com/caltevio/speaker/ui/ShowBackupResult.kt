/*
 * Runs AutoBackup off the main path, then tells the user the result in a short toast.
 */
package com.caltevio.speaker.ui

import android.content.Context
import android.widget.Toast
import com.caltevio.speaker.service.AutoBackup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun showBackupResult(ctx: Context) {
    // The backup runs on Dispatchers.IO, and the toast below runs after withContext returns to the
    // caller's context.
    val ok = withContext(Dispatchers.IO) { AutoBackup.run(ctx, true) }
    Toast.makeText(ctx, if (ok) "Backup saved" else "Couldn't save the backup", Toast.LENGTH_SHORT).show()
}
