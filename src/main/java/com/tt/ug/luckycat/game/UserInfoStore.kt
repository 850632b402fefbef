/*
 * Reads and writes the Alipay account in a private preferences file. Each getInstance call builds
 * a new wrapper over the application context, and every wrapper uses the same file.
 */
package com.tt.ug.luckycat.game

import android.content.Context

/**
 * The user's authorised Alipay account, kept in the app's preferences.
 */
class UserInfoStore private constructor(context: Context) {

    private val prefs = context.getSharedPreferences("luckycat_alipay_auth", Context.MODE_PRIVATE)

    /**
     * userId, nickName and mobile; null when no account is stored.
     */
    fun getAuthInfo(): Array<String?>? {
        // userId decides the result: without it, null is returned even when a name or mobile is
        // stored.
        val userId = prefs.getString(KEY_USER_ID, null) ?: return null
        // nickName and mobile may each be null on their own.
        return arrayOf(userId, prefs.getString(KEY_NICK_NAME, null), prefs.getString(KEY_MOBILE, null))
    }

    fun saveAuthInfo(userId: String, nickName: String?, mobile: String?, timestamp: Long) {
        // apply writes to disk asynchronously, but later reads in the same process already see the
        // new values. The timestamp is stored but getAuthInfo does not return it.
        prefs.edit()
            .putString(KEY_USER_ID, userId)
            .putString(KEY_NICK_NAME, nickName)
            .putString(KEY_MOBILE, mobile)
            .putLong(KEY_TIMESTAMP, timestamp)
            .apply()
    }

    companion object {
        private const val KEY_USER_ID = "user_id"
        private const val KEY_NICK_NAME = "nick_name"
        private const val KEY_MOBILE = "mobile"
        private const val KEY_TIMESTAMP = "timestamp"

        /**
         * The application context is used so that no Activity is kept by the store.
         */
        @JvmStatic
        fun getInstance(context: Context): UserInfoStore = UserInfoStore(context.applicationContext)
    }
}
