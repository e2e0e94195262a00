/*
 * Payment-list helpers against the app's own database: toggleStar flips the stored flag and bumps
 * the reload counter; undoDelete writes the row back only when Undo is tapped; exportCsv writes the
 * rows through writeCsv and says how many; setCategory stores the category.
 */
package com.caltevio.speaker.ui

import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.test.core.app.ApplicationProvider
import com.caltevio.speaker.AppTestRunner
import com.caltevio.speaker.data.PaymentEntity
import com.caltevio.speaker.service.SpeakerCore
import java.io.File
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class PaymentListHelpersTest {
    /**
     * The tests write through the core's own payments dao and read each row back through it to see
     * what a helper stored.
     */
    private val core = SpeakerCore.get(ApplicationProvider.getApplicationContext())
    private val dao = core.db.payments()

    /** Stores one payment and returns it as read back, with its id. */
    private suspend fun stored(): PaymentEntity {
        // insert returns the new row id, and byId reads the row back with that id filled in; the
        // !! makes the test fail if the row was not stored.
        val id = dao.insert(PaymentEntity(time = 5_000L, amount = 120.0, direction = "IN", source = "Khalti",
            person = "Gita", spoken = "Received 120", rawText = "raw", pkg = "com.khalti", wasSpoken = true))
        return dao.byId(id)!!
    }

    @Test
    fun toggleStarFlipsTheStoredFlagThenBumpsReload() = runBlocking {
        val p = stored()
        val reload = mutableIntStateOf(0)
        toggleStar(core, p, reload)
        assertTrue(dao.byId(p.id)!!.starred)
        assertEquals(1, reload.intValue)
        // Passes the row as re-read, not the original p, so the second call starts from the stored
        // starred flag; reload goes 0 -> 1 -> 2.
        toggleStar(core, dao.byId(p.id)!!, reload)
        assertEquals(false, dao.byId(p.id)!!.starred)
        assertEquals(2, reload.intValue)
    }

    @Test
    fun undoDeleteWritesTheRowBackOnlyOnUndo() = runBlocking {
        val p = stored()
        val reload = mutableIntStateOf(0)
        val snackbar = SnackbarHostState()
        // Deletes first so that undoDelete has a missing row to restore; undoDelete suspends while
        // its snackbar is up, so it runs in async.
        suspend fun deleteThenAnswer(undo: Boolean) {
            dao.deleteById(p.id)
            val offer = async { undoDelete(snackbar, core, p, reload) }
            // runBlocking has one thread, so yielding lets the async undoDelete run until it has
            // shown its snackbar.
            while (snackbar.currentSnackbarData == null) yield()
            // performAction stands for tapping Undo, and dismiss for the snackbar closing without
            // it; await then waits for undoDelete to return.
            snackbar.currentSnackbarData!!.run { if (undo) performAction() else dismiss() }
            offer.await()
        }

        deleteThenAnswer(undo = false)
        assertNull(dao.byId(p.id))
        assertEquals(0, reload.intValue)

        deleteThenAnswer(undo = true)
        // Equality with p shows that the restored row keeps the same id and every field.
        assertEquals(p, dao.byId(p.id))
        assertEquals(1, reload.intValue)
    }

    @Test
    fun exportCsvWritesTheRowsAndSetCategoryStoresOne() = runBlocking {
        val p = stored()
        setCategory(core, "Rent", mutableStateOf(p))
        assertEquals("Rent", dao.byId(p.id)!!.category)

        val file = File.createTempFile("payments", ".csv")
        val snackbar = SnackbarHostState()
        // Re-reads the row so the exported list carries the category "Rent" that was just set.
        val export = async { exportCsv(snackbar, ApplicationProvider.getApplicationContext(), Uri.fromFile(file),
            mutableStateOf(listOf(dao.byId(p.id)!!))) }
        while (snackbar.currentSnackbarData == null) yield()
        assertEquals("Saved 1 payments", snackbar.currentSnackbarData!!.visuals.message)
        // Dismissing ends the snackbar wait, so the await below can return.
        snackbar.currentSnackbarData!!.dismiss()
        export.await()
        // A leading byte order mark is stripped; two lines means a header plus the one payment
        // row.
        val lines = file.readText(Charsets.UTF_8).removePrefix("\uFEFF").trim().lines()
        assertEquals(2, lines.size)
        assertTrue(lines[1].contains("Khalti") && lines[1].contains("Rent"))
    }
}
