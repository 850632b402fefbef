package com.bytedance.ug.sdk.luckycat.utils

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue

object UIUtils {

    fun dip2Px(context: Context, dp: Float): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)
    }

    fun sp2px(sp: Float): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().displayMetrics).toInt()
    }
}
