package com.tt.ug.luckycat.game

import com.bytedance.ug.sdk.luckycat.impl.wxauth.WXAuth
import com.bytedance.ug.sdk.luckycat.impl.wxauth.WXTokenData
import org.json.JSONObject

/**
 * Gets the user's WeChat access token: from a refresh token, or through WeChat's login page and
 * the code it answers with. Both exchanges go through the reward server, which holds the app
 * secret.
 */
object WxTokenRefresher {

    private const val TOKEN_PATH = "/luckycat/open/v1/wx/token"

    interface WxTokenCallback {
        fun onSuccess(data: WXTokenData)

        fun onFailure(errCode: Int, msg: String)

        /**
         * WeChat's login page was opened; its answer comes as a RefreshTokenEvent.
         */
        fun onStartAuth()
    }

    fun isAccessTokenValid(): Boolean {
        return WxTokenStore.getInstance(ConfigManager.getInstance().getAppContext()).getExpireAt() > System.currentTimeMillis()
    }

    fun refreshAccessToken(refreshToken: String, urlParams: Map<String, String>, callback: WxTokenCallback) {
        val body = JSONObject().put("grant_type", "refresh_token").put("refresh_token", refreshToken)
        requestToken(body, urlParams) { data, errCode, errMsg ->
            // A refresh token that the server refuses is dropped; one whose request got no answer is kept.
            if (data == null && errCode != ServerRequest.CODE_ILLEGAL_RESPONSE) {
                WxTokenStore.getInstance(ConfigManager.getInstance().getAppContext()).removeRefreshToken()
            }
            if (data != null) callback.onSuccess(data) else callback.onFailure(errCode, errMsg)
        }
    }

    fun requestAuth(callback: WxTokenCallback) {
        if (WXAuth.getInstance(ConfigManager.getInstance().getAppContext()).sendAuth()) {
            callback.onStartAuth()
        } else {
            callback.onFailure(-1, "wechat auth not sent")
        }
    }

    /**
     * Exchanges the code of WeChat's login answer for a token and posts the RefreshTokenEvent.
     */
    fun authWithCode(code: String) {
        val body = JSONObject().put("grant_type", "authorization_code").put("code", code)
        requestToken(body, emptyMap()) { data, _, _ ->
            EventBus.getInstance().post(RefreshTokenEvent(data != null, data?.accessToken, data?.openId))
        }
    }

    /**
     * A token the server answers is stored before it is handed on.
     */
    private fun requestToken(
        body: JSONObject,
        urlParams: Map<String, String>,
        onResult: (data: WXTokenData?, errCode: Int, errMsg: String) -> Unit
    ) {
        ServerRequest.post(TOKEN_PATH, body, urlParams) { data, errCode, errMsg ->
            val accessToken = data?.optString("access_token").orEmpty()
            if (data == null || accessToken.isEmpty()) {
                onResult(null, if (data == null) errCode else ServerRequest.CODE_ILLEGAL_RESPONSE, errMsg)
                return@post
            }
            val token = WXTokenData(
                data.optString("open_id"), accessToken, data.optString("refresh_token"), data.optLong("expires_in")
            )
            WxTokenStore.getInstance(ConfigManager.getInstance().getAppContext()).save(token)
            onResult(token, 0, "")
        }
    }
}
