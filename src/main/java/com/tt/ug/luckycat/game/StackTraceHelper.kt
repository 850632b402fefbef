package com.tt.ug.luckycat.game

import android.util.Log

object StackTraceHelper {

    /**
     * The caller's current stack trace as text.
     */
    fun stackTrace(): String = Log.getStackTraceString(Throwable())
}
