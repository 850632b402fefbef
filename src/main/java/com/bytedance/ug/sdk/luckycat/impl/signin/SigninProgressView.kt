/*
 * Draws a sign-in track as two rows of day items joined by progress bars: the first half of the
 * days runs left to right on top, and the rest runs right to left below. bindDays inflates one
 * item per DayReward and highlights the item at selectedDay. It splits the items between the rows
 * with a dot under each, then sets both bars and the side connector from selectedDay. The last day
 * shows a gift icon that a one-shot PreDrawListener enlarges before it is drawn.
 */
package com.bytedance.ug.sdk.luckycat.impl.signin

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.bytedance.ug.luckycat_pangle_sdk.R
import com.bytedance.ug.sdk.luckycat.utils.UIUtils
import com.tt.ug.luckycat.game.DayReward

class SigninProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs) {

    /**
     * Copies of the last bound data. selectedDay is a zero-based index into days, and -1
     * highlights no item.
     */
    private val days = ArrayList<DayReward>()
    private var selectedDay = -1

    init {
        addView(
            LayoutInflater.from(context).inflate(R.layout.pangrowth_luckycat_dialog_singnin_progress, null, false),
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        )
        // A null outline provider leaves these views without an outline, so they cast no elevation
        // shadow.
        findViewById<View>(R.id.pangrowth_luckycat_signin_v_1)?.outlineProvider = null
        findViewById<View>(R.id.pangrowth_luckycat_signin_v_2)?.outlineProvider = null
        findViewById<View>(R.id.pangrowth_luckycat_signin_v_side)?.outlineProvider = null


    }

    /**
     * selectedDay is only compared against list indices, so a value outside the list marks no item
     * but still feeds the progress math below.
     */
    fun bindDays(days: List<DayReward>, selectedDay: Int) {
        this.days.clear()
        this.days.addAll(days)
        this.selectedDay = selectedDay
        // A second bind replaces the rows of the first.
        listOf(R.id.pangrowth_luckycat_signin_ll_1, R.id.pangrowth_luckycat_signin_ll_dot_1, R.id.pangrowth_luckycat_signin_ll_2, R.id.pangrowth_luckycat_signin_ll_dot_2)
            .forEach { findViewById<LinearLayout>(it)?.removeAllViews() }
        val views = ArrayList<View>()
        days.forEachIndexed { index, day ->
            val view = LayoutInflater.from(context).inflate(R.layout.pangrowth_luckycat_signin_day_item, null, false)
            view.findViewById<TextView>(R.id.pangrowth_luckycat_signin_day_item_tv_amount)?.apply {
                text = day.rewardAmount.toString()
                setTextColor(if (index == selectedDay) Color.parseColor("#FF4242") else Color.parseColor("#8C655680"))
            }
            view.findViewById<View>(R.id.pangrowth_luckycat_signin_day_item_v_icon)?.apply {
                // The final day always gets the gift icon, even when it is the selected day, so it
                // never shows the today coin.
                if (index == days.size - 1) {
                    background = context.getDrawable(R.drawable.pangrowth_luckycat_signin_icon_gift)
                    // Each bind adds a new listener, and each listener removes itself after its
                    // first pre-draw.
                    this@SigninProgressView.viewTreeObserver.addOnPreDrawListener(PreDrawListener(this, index, this@SigninProgressView, selectedDay))
                } else {
                    if (index == selectedDay) {
                        background = context.getDrawable(R.drawable.pangrowth_luckycat_signin_icon_coin_today)
                    } else {
                        background = context.getDrawable(R.drawable.pangrowth_luckycat_signin_icon_coin)
                    }
                }
            }
            view.findViewById<TextView>(R.id.pangrowth_luckycat_signin_day_item_tv_day)?.apply {
                text = if (index == selectedDay) {
                    "今日已签"
                } else {
                    (index + 1).toString() + "天"
                }
                setTextColor(if (index == selectedDay) Color.parseColor("#FF4242") else Color.parseColor("#8C655680"))
            }
            views.add(view)
        }

        // With 7 days, views.size / 2 is 3, so days 0 to 2 go to the top row and days 3 to 6 to
        // the bottom row. An odd count gives the extra day to the bottom row.
        val subList1 = views.subList(0, views.size / 2)
        subList1.forEachIndexed { index, view ->
            val layoutParams = LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT)
            layoutParams.weight = 1F
            findViewById<LinearLayout>(R.id.pangrowth_luckycat_signin_ll_1).addView(view, layoutParams)
            val dotLayoutParams = LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT)
            dotLayoutParams.weight = 1F
            dotLayoutParams.gravity = Gravity.CENTER_VERTICAL
            val dotView = LayoutInflater.from(context).inflate(R.layout.pangrowth_luckycat_signin_dot_item, null, false)
            findViewById<LinearLayout>(R.id.pangrowth_luckycat_signin_ll_dot_1)?.addView(dotView, dotLayoutParams)

            view.bringToFront()
            view.findViewById<TextView>(R.id.pangrowth_luckycat_signin_day_item_tv_day)?.apply {
                // Only when the selected day is the top row's last item is its label shifted 9dp
                // to the left.
                if (index == subList1.size - 1 && index == selectedDay) {
                    translationX = -UIUtils.dip2Px(context, 9F)
                } else {
                    translationX = 0F
                }
            }

        }
        findViewById<ProgressBar>(R.id.pangrowth_luckycat_signin_pb_1)?.apply {
            // Each top-row day is worth 10 units. With 3 top days, max is 30: selectedDay 1 gives
            // 20, selectedDay 2 gives min(30, 27) = 27, so the bar stops short of its end, and any
            // later day gives the full 30.
            max = subList1.size * 10
            val dayProgress = (selectedDay + 1) * 10
            if (dayProgress > max) {
                progress = max
            } else {
                progress = Math.min(dayProgress, (subList1.size - 1) * 10 + 7)
            }
        }
        // Reversed so that the last day is added first and ends up leftmost, which places the
        // first bottom-row day at the right end.
        val subList2 = views.subList(views.size / 2, views.size).reversed()
        subList2.forEachIndexed { index, view ->
            val layoutParams = LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT)
            layoutParams.weight = 1F
            findViewById<LinearLayout>(R.id.pangrowth_luckycat_signin_ll_2).addView(view, layoutParams)
            val dotLayoutParams = LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT)
            dotLayoutParams.weight = 1F
            dotLayoutParams.gravity = Gravity.CENTER_VERTICAL
            val dotView = LayoutInflater.from(context).inflate(R.layout.pangrowth_luckycat_signin_dot_item, null, false)
            findViewById<LinearLayout>(R.id.pangrowth_luckycat_signin_ll_dot_2)?.addView(dotView, dotLayoutParams)
            view.bringToFront()
        }
        findViewById<ProgressBar>(R.id.pangrowth_luckycat_signin_pb_2)?.apply {
            max = subList2.size
            // Counts bottom-row days reached, one unit each. With 3 top days and 4 bottom days,
            // selectedDay 4 gives 4 - 2 = 2 of 4, and any top-row selection gives 0.
            progress = Math.max(selectedDay - (subList1.size - 1), 0)
        }

        val drawable = GradientDrawable()
        drawable.shape = GradientDrawable.RECTANGLE
        drawable.cornerRadius = UIUtils.dip2Px(context, 4F)
        // True only once the selection is past the top row's last day. With 3 top days that means
        // selectedDay 3 or more, and the side connector then takes the highlight color.
        if (selectedDay - (subList1.size - 1) > 0) {
            drawable.setColor(Color.parseColor("#FF4242"))
            findViewById<View>(R.id.pangrowth_luckycat_signin_v_side).apply {
                background = drawable
            }
        } else {
            drawable.setColor(Color.parseColor("#FFE8CB"))
            findViewById<View>(R.id.pangrowth_luckycat_signin_v_side).apply {
                background = drawable
            }
        }
    }

    /**
     * Scales the gift icon to 1.4 times around its bottom center just before the next draw, then
     * unregisters itself so the scale is set only once. Returning true lets that draw go ahead.
     */
    class PreDrawListener(
        private val view: View,
        private val index: Int,
        private val progressView: SigninProgressView,
        private val selectedDay: Int
    ) : ViewTreeObserver.OnPreDrawListener {

        override fun onPreDraw(): Boolean {
            view.scaleX = 1.4F
            view.scaleY = 1.4F
            view.pivotX = view.width / 2F
            view.pivotY = view.height.toFloat()
            progressView.viewTreeObserver.removeOnPreDrawListener(this)
            return true
        }
    }

}
