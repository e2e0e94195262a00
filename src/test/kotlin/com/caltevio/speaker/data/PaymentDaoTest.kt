/*
 * The payments table through the app's own AppDb: insert and search, the count/sum aggregates with
 * their time bounds, countPerson, deleteOlderThan, and last3 emitting again after a write.
 */
package com.caltevio.speaker.data

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import com.caltevio.speaker.AppTestRunner

@RunWith(AppTestRunner::class)
class PaymentDaoTest {
    private val db = AppDb.get(ApplicationProvider.getApplicationContext())
    private val dao = db.payments()

    /**
     * Only time, amount, direction, person and wasSpoken vary; rawText prints the Double and the
     * person as they are, e.g. "Rs 1250.0 from Sita" or "Rs 300.0 from null".
     */
    private fun pay(time: Long, amount: Double, dir: String, person: String?, spoken: Boolean = true) =
        PaymentEntity(time = time, amount = amount, direction = dir, source = "eSewa", person = person,
            spoken = "said", rawText = "Rs $amount from $person", pkg = "com.f1soft.esewa", wasSpoken = spoken)

    /** AppDb is a process singleton, so each test starts from empty tables with three payments. */
    @Before
    fun seed() = runBlocking(Dispatchers.IO) {
        // Runs on Dispatchers.IO because Room refuses clearAllTables on the main thread, and the
        // Robolectric test thread is the main thread.
        db.clearAllTables()
        // The tests count on these rows: 1_000 IN 500 from Ram Kumar, 2_000 IN 1_250 from Sita and
        // not spoken, 3_000 OUT 300 with no person.
        dao.insertAll(listOf(pay(1_000, 500.0, "IN", "Ram Kumar"), pay(2_000, 1_250.0, "IN", "Sita", spoken = false),
            pay(3_000, 300.0, "OUT", null)))
    }

    private fun List<PaymentEntity>.times() = map { it.time }

    @Test
    fun insertThenSearch() = runBlocking {
        val id = dao.insert(pay(4_000, 75.0, "IN", "Hari").copy(note = "tea", balance = 10.5))
        // Equality compares every field, so the row read back must match the inserted one apart
        // from the generated id.
        assertEquals(pay(4_000, 75.0, "IN", "Hari").copy(id = id, note = "tea", balance = 10.5), dao.byId(id))
        assertEquals(listOf(4_000L, 3_000L, 2_000L, 1_000L), dao.search("", "", 0, -1).times())
        assertEquals(listOf(1_000L), dao.search("ram", "", 0, 10).times())
        assertEquals(listOf(2_000L), dao.search("125", "", 0, 10).times())
        assertEquals(listOf(3_000L), dao.search("", "OUT", 0, 10).times())
        // The time bound is inclusive, so 2_000 keeps the 2_000 row; direction IN drops the 3_000
        // OUT row.
        assertEquals(listOf(4_000L, 2_000L), dao.search("", "IN", 2_000, 10).times())
        assertEquals(listOf(4_000L), dao.search("", "", 0, 1).times())
    }

    @Test
    fun sumsCountOnlyTheirDirectionAndTimeRange() = runBlocking {
        // From 1_000 the sum is 500 + 1_250 = 1_750 over two rows; from 1_001 the 1_000 row falls
        // out.
        assertEquals(SumRow(2, 1_750.0), dao.sum("IN", 1_000))
        assertEquals(SumRow(1, 1_250.0), dao.sum("IN", 1_001))
        // The range end is exclusive, so 1_000 to 2_000 keeps only the 500 row; a range with no
        // match gives 0 and 0.0.
        assertEquals(SumRow(1, 500.0), dao.sumRange("IN", 1_000, 2_000))
        assertEquals(SumRow(0, 0.0), dao.sumRange("OUT", 0, 3_000))
        assertEquals(SumRow(1, 1_250.0), dao.sumUnspoken("IN", 0))
        assertEquals(SumRow(0, 0.0), dao.sumUnspoken("IN", 2_001))
    }

    @Test
    fun countPersonAndDeleteOlderThan() = runBlocking {
        assertEquals(1, dao.countPerson("sita"))
        assertEquals(0, dao.countPerson("Nobody"))
        // Only rows strictly older go, so 1_000 is removed and 2_000 stays; all() lists oldest
        // first, unlike search.
        dao.deleteOlderThan(2_000)
        assertEquals(listOf(2_000L, 3_000L), dao.all().times())
    }

    @Test
    fun last3EmitsAgainWhenPaymentsChange() = runBlocking {
        val seen = Channel<List<Long>>(Channel.UNLIMITED)
        val watch = launch(Dispatchers.IO) { dao.last3().collect { seen.send(it.times()) } }
        withTimeout(10_000) {
            assertEquals(listOf(3_000L, 2_000L, 1_000L), seen.receive())
            dao.insert(pay(5_000, 10.0, "IN", "Gita"))
            assertEquals(listOf(5_000L, 3_000L, 2_000L), seen.receive())
        }
        // runBlocking waits for its children, and collect never ends, so the watcher must be
        // cancelled before the test can return.
        watch.cancel()
    }
}
