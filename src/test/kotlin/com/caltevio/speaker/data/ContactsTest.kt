/*
 * Saved names through the app's own AppDb: a JSON backup restored the way HistoryActivity merges
 * it adds only the payments not yet stored and upserts its contacts, and a saved contact reaches
 * SpeakerCore's contacts map, so the parser names a sender that was only a number.
 */
package com.caltevio.speaker.data

import androidx.test.core.app.ApplicationProvider
import com.caltevio.speaker.core.PaymentParser
import com.caltevio.speaker.service.SpeakerCore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import com.caltevio.speaker.AppTestRunner

/**
 * Under AppTestRunner the AppDb instance is cleared before each test, so db is built anew for
 * every test.
 */
@RunWith(AppTestRunner::class)
class ContactsTest {
    private val db = AppDb.get(ApplicationProvider.getApplicationContext())

    /**
     * Every field but time and person is fixed, including note, starred and category, so the round
     * trip below also checks that these survive the backup JSON.
     */
    private fun pay(time: Long, person: String) = PaymentEntity(time = time, amount = 200.0, direction = "IN",
        source = "Khalti", person = person, spoken = "said", rawText = "raw", pkg = "com.khalti", wasSpoken = true,
        note = "rent", starred = true, category = "Home")

    /**
     * Run on Dispatchers.IO because Room's clearAllTables refuses to run on the main thread, which
     * is the thread runBlocking would otherwise use here.
     */
    @Before
    fun empty() = runBlocking(Dispatchers.IO) { db.clearAllTables() }

    @Test
    fun restoredBackupAddsOnlyMissingPaymentsAndItsContacts() = runBlocking {
        val kept = pay(1_000, "Hari")
        val missing = pay(2_000, "Gita")
        db.payments().insert(kept)
        // "Old name" is stored first so that the restore has to overwrite it.
        db.contacts().upsert(ContactEntity("9812345678", "Old name"))
        val json = Export.backupJson(listOf(kept, missing),
            listOf(ContactEntity("9812345678", "Ram"), ContactEntity("Sita Devi", "Sita")))

        val (payments, contacts) = Export.parseBackup(json)
        // Payments are keyed by time, amount and direction, and HashSet.add returns false for a
        // key already present. Kept's key "1000|200.0|IN" is therefore filtered out, only missing
        // (2000) is inserted, and a payment repeated inside the backup itself would go in once.
        val have = HashSet(db.payments().all().map { "${it.time}|${it.amount}|${it.direction}" })
        db.payments().insertAll(payments.filter { have.add("${it.time}|${it.amount}|${it.direction}") })
        db.contacts().upsertAll(contacts)

        // ids are zeroed because the database assigns its own on insert.
        assertEquals(listOf(kept, missing), db.payments().all().map { it.copy(id = 0) })
        assertEquals(mapOf("9812345678" to "Ram", "Sita Devi" to "Sita"),
            db.contacts().all().associate { it.match to it.display })
    }

    @Test
    fun savedContactNamesASenderNumberInAParsedPayment() = runBlocking {
        val core = SpeakerCore.get(ApplicationProvider.getApplicationContext())
        val text = "Rs 500 sent to 9812345678 successfully"
        // Without a contacts map the parser leaves the bare number as the person.
        assertEquals("9812345678", PaymentParser.parse("com.f1soft.esewa", text)!!.person)
        core.db.contacts().upsert(ContactEntity("9812345678", "Ram"))
        // SpeakerCore's contacts map follows the table without a direct call from here, so this
        // polls every 10 ms and throws if "Ram" has not arrived within 10 s.
        withTimeout(10_000) { while (core.contacts["9812345678"] != "Ram") delay(10) }
        assertEquals("Ram", PaymentParser.parse("com.f1soft.esewa", text, core.contacts)!!.person)
    }
}
