package com.tt.ug.luckycat.game

import org.json.JSONObject

/**
 * The reward server's Alipay calls: the user's stored auth, the sign of a new auth, and the user
 * info an auth code stands for.
 */
object AlipayApi {

    private const val AUTH_INFO_PATH = "/luckycat/open/v1/alipay/auth_info"
    private const val SIGN_PATH = "/luckycat/open/v1/alipay/sign"
    private const val USER_INFO_PATH = "/luckycat/open/v1/alipay/user_info"

    /**
     * The Alipay SDK is on the host app's class path.
     */
    fun isAvailable(): Boolean {
        return try {
            Class.forName("com.alipay.sdk.app.AuthTask")
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    fun queryAuthInfo(callback: AuthCallback<AlipayUserInfo>) {
        ServerRequest.get(AUTH_INFO_PATH, emptyMap()) { data, errCode, errMsg -> answerUserInfo(data, errCode, errMsg, callback) }
    }

    /**
     * The server's sign as it answered it, empty included: the auth checks it.
     */
    fun requestSign(callback: AuthCallback<String>) {
        ServerRequest.get(SIGN_PATH, emptyMap()) { data, errCode, errMsg -> callback.onResult(data?.optString("sign"), errCode, errMsg) }
    }

    fun requestUserInfo(authBean: AlipayAuthBean, callback: AuthCallback<AlipayUserInfo>) {
        val body = JSONObject().put("auth_code", authBean.authCode).put("user_id", authBean.userId)
        ServerRequest.post(USER_INFO_PATH, body, emptyMap()) { data, errCode, errMsg -> answerUserInfo(data, errCode, errMsg, callback) }
    }

    /**
     * An answer without a user id is no account.
     */
    private fun answerUserInfo(data: JSONObject?, errCode: Int, errMsg: String, callback: AuthCallback<AlipayUserInfo>) {
        val userId = data?.optString("user_id").orEmpty()
        if (userId.isEmpty()) {
            callback.onResult(null, if (data == null) errCode else -1, if (data == null) errMsg else "no alipay account")
            return
        }
        val info = AlipayUserInfo(userId, data!!.optString("nick_name"), data.optString("mobile"), data.optLong("timestamp"))
        callback.onResult(info, 0, null)
    }
}
