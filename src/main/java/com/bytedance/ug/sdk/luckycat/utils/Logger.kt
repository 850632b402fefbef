package com.bytedance.ug.sdk.luckycat.utils

import android.util.Log

/**
 * The library's log, written to android.util.Log under the caller's tag.
 */
object Logger {

    private const val DEFAULT_TAG = "LuckyCat"

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    fun e(msg: String?) {
        Log.e(DEFAULT_TAG, msg ?: "")
    }
}
