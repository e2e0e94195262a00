/*
 * Keeps a daily WorkManager job only while a folder and an interval are set, and run writes
 * payments and contacts through Export.backupJson into a new timestamped document in that folder.
 * The job fires daily whatever the interval, so run skips until backupDays have passed since
 * lastBackup, unless forced.
 */
package com.caltevio.speaker.service

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.text.format.DateUtils

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.caltevio.speaker.data.Export

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/** Periodic automatic backup to a user-chosen document tree folder (SAF). */
object AutoBackup {

    fun schedule(ctx: Context) {
        val wm = WorkManager.getInstance(ctx.applicationContext)
        val p = SpeakerCore.get(ctx).prefs
        if (p.backupDays > 0 && p.backupUri.isNotBlank()) {
            // UPDATE reuses the existing unique job rather than adding another when schedule runs
            // again.
            wm.enqueueUniquePeriodicWork("auto_backup", ExistingPeriodicWorkPolicy.UPDATE,
                PeriodicWorkRequest.Builder(BackupWorker::class.java, 1, TimeUnit.DAYS).build())
        } else wm.cancelUniqueWork("auto_backup")
    }

    /** If due (or forced), it writes speaker-backup-<date>.json to the selected folder. */
    suspend fun run(ctx: Context, force: Boolean = false): Boolean {
        val core = SpeakerCore.get(ctx)
        val p = core.prefs
        if (p.backupUri.isBlank()) return false
        if (!force) {
            if (p.backupDays <= 0) return false
            // Example: backupDays 3 and a last backup 50 hours ago returns false; after 72 hours
            // it proceeds.
            if (System.currentTimeMillis() - p.lastBackup < p.backupDays * DateUtils.DAY_IN_MILLIS) return false
        }
        return runCatching {
            val treeUri = Uri.parse(p.backupUri)
            val docId = DocumentsContract.getTreeDocumentId(treeUri)
            val parent = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId)
            val name = "speaker-backup-" +
                SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date()) + ".json"
            val file = DocumentsContract.createDocument(ctx.contentResolver, parent, "application/json", name)
                ?: return false
            val json = Export.backupJson(core.db.payments().all(), core.db.contacts().all())
            ctx.contentResolver.openOutputStream(file, "wt")!!.use {
                it.write(json.toByteArray())
            }
            // lastBackup is updated only after the write succeeds; any exception yields false and
            // leaves it unchanged.
            p.lastBackup = System.currentTimeMillis()
            true
        }.getOrDefault(false)
    }
}
