package com.tt.ug.luckycat.game

import android.content.Context
import com.bytedance.ug.sdk.luckycat.impl.wxauth.WXTokenData

/**
 * The user's WeChat tokens, kept in the app's preferences.
 */
class WxTokenStore private constructor(context: Context) {

    private val prefs = context.getSharedPreferences("luckycat_wx_token", Context.MODE_PRIVATE)

    fun getAccessToken(): String? = prefs.getString(KEY_ACCESS_TOKEN, null)

    fun getOpenId(): String? = prefs.getString(KEY_OPEN_ID, null)

    fun getRefreshToken(): String? = prefs.getString(KEY_REFRESH_TOKEN, null)

    /**
     * When the access token expires, in milliseconds since the epoch; 0 without one.
     */
    fun getExpireAt(): Long = prefs.getLong(KEY_EXPIRE_AT, 0L)

    fun save(data: WXTokenData) {
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, data.accessToken)
            .putString(KEY_OPEN_ID, data.openId)
            .putString(KEY_REFRESH_TOKEN, data.refreshToken)
            .putLong(KEY_EXPIRE_AT, System.currentTimeMillis() + data.expiresIn * 1000)
            .apply()
    }

    /**
     * Drops a refresh token that the server refused, so the next withdraw asks WeChat's login.
     */
    fun removeRefreshToken() {
        prefs.edit().remove(KEY_REFRESH_TOKEN).apply()
    }

    companion object {
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_OPEN_ID = "open_id"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_EXPIRE_AT = "expire_at"

        @JvmStatic
        fun getInstance(context: Context): WxTokenStore = WxTokenStore(context.applicationContext)
    }
}
