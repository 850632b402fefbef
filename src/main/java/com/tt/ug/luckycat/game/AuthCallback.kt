package com.tt.ug.luckycat.game

/**
 * The answer of one auth step: a value with errCode 0, or null with the step's error.
 */
interface AuthCallback<T> {
    fun onResult(value: T?, errCode: Int, errMsg: String?)
}
