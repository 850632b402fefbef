package com.tt.ug.luckycat.game

import com.bytedance.ug.sdk.luckycat.impl.widget.rollingtextview.CharStrategy
import kotlin.math.min

/** Builds the [CharStrategy] used by the rolling money digits. */
object CharStrategyFactory {

    /** Returns a strategy whose characters finish rolling after [span] of the animation (1.0 = all of it). */
    fun create(span: Double): CharStrategy = object : CharStrategy {

        override fun path(from: Char, to: Char, orders: List<CharSequence>): List<Char> {
            val order = orders.firstOrNull { it.indexOf(from) >= 0 && it.indexOf(to) >= 0 }
                ?: return if (from == to) listOf(to) else listOf(from, to)
            val start = order.indexOf(from)
            val steps = (order.indexOf(to) - start + order.length) % order.length
            return (0..steps).map { order[(start + it) % order.length] }
        }

        override fun progressOf(fraction: Float): Float =
            if (span <= 0.0) 1f else min(1f, (fraction / span).toFloat())
    }
}
