package com.bytedance.ug.sdk.luckycat.impl.widget

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.TextView

/** Close button of a dialog that can count down whole seconds before it turns into "×". */
class CountDownView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextView(context, attrs, defStyleAttr) {

    private val mainHandler = Handler(Looper.getMainLooper())

    /** Seconds still to count; 0 when idle. */
    private var remaining = 0L

    private val tick = object : Runnable {
        override fun run() {
            remaining--
            if (remaining <= 0L) {
                showIdle()
            } else {
                text = remaining.toString()
                mainHandler.postDelayed(this, TICK_MILLIS)
            }
        }
    }

    init {
        showIdle()
    }

    /** Shows [seconds] counting down once a second; while counting the view is enabled only if [clickable]. */
    fun startCountDown(seconds: Long, clickable: Boolean) {
        mainHandler.removeCallbacks(tick)
        if (seconds <= 0L) {
            showIdle()
            return
        }
        remaining = seconds
        text = seconds.toString()
        isEnabled = clickable
        mainHandler.postDelayed(tick, TICK_MILLIS)
    }

    /** Cancels a running countdown and shows the enabled "×" again. */
    fun stopCountDown() {
        mainHandler.removeCallbacks(tick)
        showIdle()
    }

    override fun onDetachedFromWindow() {
        stopCountDown()
        super.onDetachedFromWindow()
    }

    private fun showIdle() {
        remaining = 0L
        text = CLOSE_TEXT
        isEnabled = true
    }

    private companion object {
        const val CLOSE_TEXT = "\u00D7"
        const val TICK_MILLIS = 1000L
    }
}
