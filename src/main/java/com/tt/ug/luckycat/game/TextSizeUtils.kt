/*
 * Finds a text size that fits a line of text into a width by measuring it with one shared Paint,
 * trying sizes downward.
 */
package com.tt.ug.luckycat.game

import android.graphics.Paint

object TextSizeUtils {

    /**
     * Reused by every call; each measurement sets its textSize first.
     */
    private var paint: Paint = Paint()

    /**
     * Largest text size from [size] down to [minSize] at which [text] fits into [maxWidth], or 0.
     */
    fun fitTextSize(size: Int, text: String, maxWidth: Int, minSize: Int): Int {
        // Empty text gets 0, not a size.
        if (text.isEmpty()) {
            return 0
        }

        fun calcTextWidth(size: Int, obj: String): Float {
            paint.textSize = size.toFloat()
            return paint.measureText(obj)
        }

        fun calc(size: Int, text: String, maxWidth: Int): Int {
            return if (calcTextWidth(size, text) > maxWidth) {
                0
            } else size
        }

        var newSize = calc(size, text, maxWidth)
        if (newSize > 0) {
            return size
        }

        // E.g. size 20, minSize 12: when 20 is too wide, the first of 20, 19, … 12 that fits is
        // returned, else 0; a minSize above size returns 0.
        for (i in size downTo minSize) {
            newSize = calc(i, text, maxWidth)
            if (newSize > 0) {
                return newSize
            }
        }
        return 0
    }
}
