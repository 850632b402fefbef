package com.bytedance.ug.sdk.luckycat.impl.widget.rollingtextview

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Interpolator
import com.tt.ug.luckycat.game.CharStrategyFactory
import kotlin.math.ceil

/** Decides which characters a position rolls through and how fast it rolls. */
interface CharStrategy {
    /** Characters shown in turn when rolling from [from] to [to], both included. */
    fun path(from: Char, to: Char, orders: List<CharSequence>): List<Char>

    /** Maps the animated fraction (0..1) to the roll progress (0..1). */
    fun progressOf(fraction: Float): Float
}

/** Shows a short text and animates changes by rolling each character vertically. */
class RollingTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var animationDuration: Long = 750L
    var animationInterpolator: Interpolator = AccelerateDecelerateInterpolator()
    var charStrategy: CharStrategy = CharStrategyFactory.create(1.0)

    /** Text shown once the current animation, if any, has finished. */
    var targetText: CharSequence = ""
        private set

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.DEFAULT_BOLD }
    private val orders = mutableListOf<CharSequence>()
    private var paths: List<List<Char>> = emptyList()
    private var progress = 1f
    private var animator: ValueAnimator? = null

    init {
        // The attribute ids must stay sorted ascending: textSize (0x01010095) before textColor (0x01010098).
        val a = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.textSize, android.R.attr.textColor))
        try {
            val defaultSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16f, resources.displayMetrics)
            paint.textSize = a.getDimension(0, defaultSize)
            paint.color = a.getColor(1, Color.BLACK)
        } finally {
            a.recycle()
        }
    }

    /** Adds an order of characters to roll through, e.g. "438617". */
    fun addCharOrder(order: CharSequence) {
        orders.add(order)
    }

    /** Shows [text] at once if the view is empty, otherwise rolls from the shown text to it. */
    fun setText(text: CharSequence) {
        val shown = paths.joinToString("") { it[indexIn(it)].toString() }
        animator?.cancel()
        val target = text.toString()
        targetText = target
        if (shown.isEmpty()) {
            paths = target.map { listOf(it) }
            progress = 1f
        } else {
            // Right-align both texts; positions new to the target start from a blank.
            val shift = target.length - shown.length
            paths = target.mapIndexed { i, to -> charStrategy.path(shown.getOrElse(i - shift) { ' ' }, to, orders) }
            startAnimation()
        }
        requestLayout()
        invalidate()
    }

    private fun startAnimation() {
        progress = 0f
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = animationDuration
            interpolator = animationInterpolator
            addUpdateListener {
                val fraction = it.animatedFraction
                progress = if (fraction >= 1f) 1f else charStrategy.progressOf(fraction).coerceIn(0f, 1f)
                invalidate()
            }
            start()
        }
    }

    override fun onDetachedFromWindow() {
        animator?.cancel()
        progress = 1f
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = ceil(columnWidth() * targetText.length).toInt()
        val h = ceil(lineHeight()).toInt()
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val column = columnWidth()
        val lineHeight = lineHeight()
        val baseline = (height - lineHeight) / 2f - paint.fontMetrics.ascent
        canvas.save()
        canvas.clipRect(0, 0, width, height)
        paths.forEachIndexed { i, path ->
            val index = indexIn(path)
            val offset = (progress * (path.size - 1) - index) * lineHeight
            val left = i * column
            drawChar(canvas, path[index], left, column, baseline - offset)
            path.getOrNull(index + 1)?.let { drawChar(canvas, it, left, column, baseline - offset + lineHeight) }
        }
        canvas.restore()
    }

    /** Index in [path] of the character that is moving out at the current progress. */
    private fun indexIn(path: List<Char>): Int = (progress * (path.size - 1)).toInt().coerceIn(0, path.size - 1)

    private fun drawChar(canvas: Canvas, c: Char, left: Float, column: Float, baseline: Float) {
        val s = c.toString()
        canvas.drawText(s, left + (column - paint.measureText(s)) / 2f, baseline, paint)
    }

    private fun columnWidth(): Float = targetText.maxOfOrNull { paint.measureText(it.toString()) } ?: 0f

    private fun lineHeight(): Float = paint.fontMetrics.let { it.descent - it.ascent }
}
