/*
 * A process-wide holder for the latest sign-in status JSON, which is null until save is first
 * called.
 */
package com.tt.ug.luckycat.game

import org.json.JSONObject

/**
 * The last sign-in status the server answered.
 */
class SigninStatusCache private constructor() {

    /**
     * Volatile, so a status saved on one thread is seen by readers on another.
     */
    @Volatile
    var status: JSONObject? = null
        private set

    fun save(data: JSONObject) {
        status = data
    }

    companion object {
        private val instance = SigninStatusCache()

        @JvmStatic
        fun getInstance(): SigninStatusCache = instance
    }
}
