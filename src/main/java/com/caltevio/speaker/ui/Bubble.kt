/*
 * The floating bubble: a round app icon drawn over other apps. sync shows it while Prefs.bubble is
 * on and the overlay permission is granted, and removes it otherwise; while shown, each sync
 * re-applies bubbleSize, bubbleAlpha and the stored place. Dragging moves it and stores the new
 * place in bubbleX and bubbleY when the finger lifts; a tap without a drag opens MainActivity.
 * The one view and its window parameters are held here, so repeated syncs never add a second one.
 */
package com.caltevio.speaker.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.ImageView
import com.caltevio.speaker.MainActivity
import com.caltevio.speaker.R
import com.caltevio.speaker.core.Prefs
import com.caltevio.speaker.service.SpeakerCore
import kotlin.math.abs

/** Floating bubble over other apps, as the bubble settings describe it. Main thread only. */
object Bubble {
    private var view: View? = null
    private var params: WindowManager.LayoutParams? = null

    /** Shows, updates or removes the bubble to match the current settings. */
    fun sync(ctx: Context) {
        val app = ctx.applicationContext
        val prefs = SpeakerCore.get(app).prefs
        if (prefs.bubble && Settings.canDrawOverlays(app)) show(app, prefs) else remove(app)
    }

    private fun wm(ctx: Context) = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    private fun dp(ctx: Context, v: Int) = (v * ctx.resources.displayMetrics.density).toInt()

    private fun show(ctx: Context, prefs: Prefs) {
        val lp = params ?: WindowManager.LayoutParams(
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.TOP or Gravity.START }
        // bubbleSize 0, 1 and 2 give 48, 60 and 72 dp.
        val size = dp(ctx, 48 + 12 * prefs.bubbleSize)
        lp.width = size
        lp.height = size
        lp.alpha = prefs.bubbleAlpha / 100f
        lp.x = prefs.bubbleX
        // A bubbleY of -1 means no place was stored yet: start a little below the status bar.
        lp.y = if (prefs.bubbleY < 0) dp(ctx, 120) else prefs.bubbleY
        params = lp
        val v = view
        if (v == null) {
            val nv = bubbleView(ctx)
            wm(ctx).addView(nv, lp)
            view = nv
        } else {
            wm(ctx).updateViewLayout(v, lp)
        }
    }

    private fun remove(ctx: Context) {
        val v = view ?: return
        view = null
        params = null
        runCatching { wm(ctx).removeView(v) }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun bubbleView(ctx: Context): View = ImageView(ctx).apply {
        setImageResource(R.mipmap.ic_launcher)
        contentDescription = "Open the speaker app"
        val slop = ViewConfiguration.get(ctx).scaledTouchSlop
        var downX = 0f
        var downY = 0f
        var startX = 0
        var startY = 0
        var dragging = false
        setOnTouchListener { v, e ->
            val lp = params ?: return@setOnTouchListener false
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = e.rawX; downY = e.rawY
                    startX = lp.x; startY = lp.y
                    dragging = false
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = (e.rawX - downX).toInt()
                    val dy = (e.rawY - downY).toInt()
                    // Movement within the touch slop still counts as a tap.
                    if (dragging || abs(dx) > slop || abs(dy) > slop) {
                        dragging = true
                        lp.x = startX + dx
                        lp.y = startY + dy
                        wm(ctx).updateViewLayout(v, lp)
                    }
                }
                MotionEvent.ACTION_UP -> {
                    if (dragging) {
                        val prefs = SpeakerCore.get(ctx).prefs
                        prefs.bubbleX = lp.x
                        prefs.bubbleY = lp.y
                    } else {
                        ctx.startActivity(
                            Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }
                }
            }
            true
        }
    }
}
