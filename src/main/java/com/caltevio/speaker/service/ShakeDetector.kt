/*
 * Turns accelerometer readings into a shake callback. register finds the accelerometer, listens at
 * once if the screen is interactive, and adds a screen on/off receiver that starts and stops the
 * sensor listener. onSensorChanged counts strong, debounced peaks inside a time window and calls
 * onShake on the second one. unregister removes both the sensor listener and the receiver.
 */
package com.caltevio.speaker.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.PowerManager
import kotlin.math.sqrt

/**
 * Shake to repeat. Fires [onShake] after two strong, well-spaced shakes within a
 * short window (so a single bump or a pocket jostle doesn't trigger it).
 *
 * To avoid a persistent accelerometer battery drain, it pauses when the
 * screen is off and resumes when it turns back on.
 */
class ShakeDetector(private val onShake: () -> Unit) : SensorEventListener {

    /**
     * Guards startListening and stopListening so the listener is never added or removed twice as
     * screen broadcasts repeat.
     */
    private var registered = false
    private var screenReceiver: BroadcastReceiver? = null
    /**
     * Peaks counted in the current window; first is when that window opened and last is the time
     * of the last accepted peak.
     */
    private var count = 0
    private var first = 0L
    private var last = 0L

    /** Begin listening for shakes. Call once when gestures are enabled. */
    fun register(ctx: Context) {
        val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Without an accelerometer this returns before the receiver is created, so unregister then
        // has no receiver to remove.
        val accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return // no sensor: do nothing

        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        if (pm.isInteractive) startListening(sm, accel)

        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
        }
        screenReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    Intent.ACTION_SCREEN_ON -> startListening(sm, accel)
                    Intent.ACTION_SCREEN_OFF -> stopListening(sm)
                }
            }
        }
        // Screen on and off broadcasts reach only receivers registered at runtime, which is why
        // this one is registered here.
        ctx.registerReceiver(screenReceiver, filter)
    }

    private fun startListening(sm: SensorManager, accel: Sensor) {
        if (!registered) {
            sm.registerListener(this, accel, SensorManager.SENSOR_DELAY_NORMAL)
            registered = true
        }
    }

    private fun stopListening(sm: SensorManager) {
        if (registered) {
            sm.unregisterListener(this)
            registered = false
        }
    }

    fun unregister(ctx: Context) {
        val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sm.unregisterListener(this)
        registered = false
        screenReceiver?.let { recv ->
            runCatching { ctx.unregisterReceiver(recv) }
            screenReceiver = null
        }
    }

    override fun onSensorChanged(e: SensorEvent) {
        // Magnitude in g: a phone at rest reads about (0, 0, 9.81), giving 1.0, so a peak needs
        // roughly 3.2 × 9.81 ≈ 31.4 m/s².
        val g = sqrt(
            (e.values[0] * e.values[0] + e.values[1] * e.values[1] + e.values[2] * e.values[2]).toDouble(),
        ) / 9.81
        val now = System.currentTimeMillis()
        if (g < 3.2 || now - last < 350) return // ignore weak taps and rapid repeats (debounce)
        last = now
        // Peaks at 0 and 500 ms: the first opens a window with count 1, the second makes count 2
        // and fires; a second peak at 1300 ms would instead open a new window.
        if (now - first > 1200) { first = now; count = 1 } else count++
        if (count >= 2) { count = 0; onShake() }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit
}
