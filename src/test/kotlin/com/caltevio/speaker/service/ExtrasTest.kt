/*
 * The jobs that ride on the announcing path and on the settings: two strong shakes, caught by the
 * detector KeepAliveService arms, speak the last payment again; a festival day tags only the day's
 * first payment, here in a custom language from files/languages.json spoken with its templates;
 * the settings backup round-trips, refuses what is not one, and a reset keeps the kept keys.
 */
package com.caltevio.speaker.service

import android.hardware.Sensor
import android.hardware.SensorManager
import com.caltevio.speaker.AppTestRunner
import com.caltevio.speaker.core.Festivals
import com.caltevio.speaker.core.Languages
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(AppTestRunner::class)
class ExtrasTest {
    private val files get() = TestKit.app.filesDir

    private fun pay(core: SpeakerCore, amount: Int) = runBlocking {
        core.handle("com.f1soft.esewa", "You have received Rs $amount from Ram Thapa via eSewa.")
    }

    /** Festivals caches its calendar for the process. */
    private fun dropCalendar() =
        Festivals::class.java.getDeclaredField("cache").run { isAccessible = true; set(null, null) }

    @After
    fun forgetCalendarAndLanguage() {
        File(files, "festivals.json").delete()
        File(files, "languages.json").delete()
        dropCalendar()
        Languages.loadOverrides(TestKit.app)
    }

    @Test
    fun twoShakesRepeatTheLastPayment() {
        val (core, tts) = TestKit.core()
        core.prefs.shake = true
        val sensors = shadowOf(TestKit.app.getSystemService(SensorManager::class.java))
        val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { sensors.addSensor(it) }
        pay(core, 500)
        Robolectric.buildService(KeepAliveService::class.java).create().startCommand(0, 1)
        repeat(2) {
            Thread.sleep(400) // peaks closer than 350 ms count once
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, floatArrayOf(40f, 0f, 0f)).build())
        }
        TestKit.until { tts.spokenTextList.size == 2 }
        assertEquals(tts.spokenTextList[0], tts.spokenTextList[1])
    }

    @Test
    fun festivalTagOnceADayInACustomLanguage() {
        val today = LocalDate.now()
        File(files, "festivals.json").writeText(
            """[{"name": "Test Jatra", "from": "$today", "to": "$today", "tags": {"ne": "Happy Test Jatra", "hi": "-", "en": "-"}}]""")
        File(files, "languages.json").writeText(
            """{"tst": {"in": "Got {amt}{who}", "out": "Sent {amt}", "from": " from {person}", "numbers": "en", "rupees": "rupees"}}""")
        dropCalendar()
        Languages.loadOverrides(TestKit.app) // as SpeakerCore does when the process starts
        val (core, tts) = TestKit.core()
        core.prefs.lang = "tst"
        pay(core, 500)
        pay(core, 700)
        assertEquals(listOf("Happy Test Jatra. Got five hundred rupees from Ram Thapa",
            "Got seven hundred rupees from Ram Thapa"), tts.spokenTextList)
    }

    @Test
    fun settingsBackupRoundTripsAndResetKeepsKeptKeys() {
        val p = TestKit.core().first.prefs
        p.rate = 1.2f
        p.vipNames = "Ram"
        p.bubbleX = 40
        val backup = p.exportJson()
        p.resetSettings()
        assertEquals(1.0f, p.rate)
        assertEquals("mix", p.lang)
        assertEquals("Ram", p.vipNames)
        assertEquals(40, p.bubbleX)
        assertEquals(-1, p.importJson("""{"app": "Other"}"""))
        assertEquals(-1, p.importJson("not json"))
        assertTrue(p.importJson(backup) > 0)
        assertEquals(1.2f, p.rate)
        assertEquals("en", p.lang)
    }
}
