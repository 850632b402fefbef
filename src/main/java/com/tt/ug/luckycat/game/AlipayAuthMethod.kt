/*
 * Answers a bridge call asking whether the user has authorized Alipay, and returns the user's id,
 * nickname and mobile as a JSON string. The checks run in order: host context, app installed, API
 * available, local cache, server query, and finally a full sign, auth and user-info request, each
 * stage reached only when the one before it cannot answer. One results map is created per call and
 * carried through every nested callback; each stage adds its keys to it. Every outcome except a
 * missing context is returned through onSuccess, so a caller must read auth_result and
 * auth_failed_reason rather than the call status.
 */
package com.tt.ug.luckycat.game

import android.content.Context
import com.bytedance.ies.xbridge.XBridgeMethod
import com.bytedance.ies.xbridge.XBridgePlatformType
import com.bytedance.ies.xbridge.XReadableMap
import com.bytedance.ies.xbridge.bridgeInterfaces.XCoreBridgeMethod
import com.bytedance.ug.sdk.luckycat.utils.Logger
import org.json.JSONObject

class AlipayAuthMethod : XCoreBridgeMethod() {
    override val name = "luckycatAuthAlipayNew"

    override fun handle(params: XReadableMap, callback: XBridgeMethod.Callback, type: XBridgePlatformType) {
        // One map per call, handed to the nested callbacks below, so calls on the same instance
        // never see each other's entries.
        val results = mutableMapOf<String, Any>()
        Logger.d("AliPay", "CheckAlipayAuthInfoMethod: $name called with params $params")
        // Without a context provider, or with one that yields no Context, the call ends here with
        // onFailure code 0 and no results map.
        val context =
            contextProviderFactory?.provideInstance(Context::class.java)
                ?: return onFailure(callback, 0, "alipay: context not provided in host")

        // Both keys are set before any check, so every success response carries the SDK version
        // string and auth_result false unless a later stage sets it to true.
        results["openSdkVersion"] = "com.alipay.sdk:alipaysdk-android:15.8.11"
        results["auth_result"] = false

        // A missing app is not treated as an error: it comes back as success with auth_result
        // false and a reason naming the cause.
        if (!AlipayHelper.isInstalled(context)) {
            Logger.d("AliPay", "CheckAlipayAuthInfoMethod: alipay not installed.")
            results["auth_failed_reason"] = "alipay_not_installed"
            onSuccess(callback, results, "success")
            return
        }

        if (!AlipayApi.isAvailable()) {
            Logger.d("AliPay", "CheckAlipayAuthInfoMethod: alipay api not exist.")
            results["auth_failed_reason"] = "alipay_api_not_exist"
            onSuccess(callback, results, "success")
            return
        }

        val userId: String?
        val nickName: String?
        val mobile: String?

        // Locally cached auth info: userId, nickName, mobile
        val userInfo = UserInfoStore.getInstance(context).getAuthInfo()
        // The cache is used only with exactly three entries and a non-empty user id; for example
        // ["u1", null, ""] is accepted and gives nick_name "" and mobile "", while a two-entry
        // array or an empty id falls through to the server query.
        if (userInfo != null && userInfo.size == 3 && userInfo[0].isNullOrEmpty().not()) {
            userId = userInfo[0]
            nickName = userInfo[1]
            mobile = userInfo[2]
            Logger.d("AliPay", "CheckAlipayAuthInfoMethod: getAuthInfo,  userId = $userId, nickName = $nickName， mobile = $mobile")
            results["auth_result"] = true
            val jsonObject = JSONObject()
            jsonObject.put("user_id", userId)
            // A null or empty value becomes "", so nick_name and mobile are always written with a
            // string value.
            jsonObject.put("nick_name", if (nickName.isNullOrEmpty()) "" else nickName)
            jsonObject.put("mobile", if (mobile.isNullOrEmpty()) "" else mobile)
            // user_info is passed as a JSON string, not as a nested map.
            results["user_info"] = jsonObject.toString()
            onSuccess(callback, results, "success")
            return
        }

        // Nothing cached: ask the server, fall back to a fresh Alipay auth on failure
        AlipayApi.queryAuthInfo(object : AuthCallback<AlipayUserInfo> {
            override fun onResult(value: AlipayUserInfo?, errCode: Int, errMsg: String?) {
                // Only errCode 0 counts as success, and the user info is then asserted non-null.
                val newAlipayAuthResult = errCode == 0
                if (newAlipayAuthResult) {
                    results["auth_result"] = true
                    val jsonObject = JSONObject()
                    jsonObject.put("user_id", value!!.userId)
                    jsonObject.put("nick_name", if (value.nickName.isNullOrEmpty()) "" else value.nickName)
                    jsonObject.put("mobile", if (value.mobile.isNullOrEmpty()) "" else value.mobile)
                    results["user_info"] = jsonObject.toString()
                    onSuccess(callback, results, "success")
                    // The info is saved after the caller has been answered, so a later call can be
                    // served from the cache check above.
                    UserInfoStore.getInstance(context).saveAuthInfo(value.userId, value.nickName, value.mobile, value.timestamp)
                    Logger.d("AliPay", "query auth info from server: userId = ${value.userId}, nickName = ${value.nickName}， mobile = ${value.mobile},  timestamp = ${value.timestamp}")
                    return
                }
                Logger.d("AliPay", "query auth info from server failed, request alipay auth. ")
                // Any nonzero code starts the full authorization, with results still holding
                // auth_result false.
                startAlipaySign(callback, results)
            }
        })
    }

    /**
     * First stage of a fresh authorization: asks for a signed string and, on code 0, hands it to
     * requestAuthSign; any other code ends the call with reason get_sign_failed.
     */
    private fun startAlipaySign(callback: XBridgeMethod.Callback, results: MutableMap<String, Any>) {
        val authCallback = object : AuthCallback<String> {
            override fun onResult(value: String?, errCode: Int, errMsg: String?) {
                Logger.d("AliPay", "request alipay auth, request sign, value = $value, errCode = $errCode, errMsg = $errMsg")
                when (errCode) {
                    0 -> requestAuthSign(value, callback, results)
                    else -> {
                        results["auth_failed_reason"] = "get_sign_failed"
                        onSuccess(callback, results, "success")
                    }
                }
            }
        }
        AlipayApi.requestSign(authCallback)
    }

    // Runs the Alipay auth with the signed string, then fetches and caches the user info
    private fun requestAuthSign(value: String?, callback: XBridgeMethod.Callback, results: MutableMap<String, Any>) {
        val authCallback = object : AuthCallback<AlipayAuthBean> {
            override fun onResult(value: AlipayAuthBean?, errCode: Int, errMsg: String?) {
                Logger.d("AliPay", "errCode = $errCode, errMsg = $errMsg, value = $value")
                when (errCode) {
                    0 -> {
                        Logger.d("AliPay", "alipay authSuccess, AlipayAuthBean = $value")
                        // Auth succeeded, so the returned bean is exchanged for user info; the
                        // result is built as in the server-query path and then saved to the cache.
                        AlipayApi.requestUserInfo(
                            value!!,
                            object : AuthCallback<AlipayUserInfo> {
                                override fun onResult(value: AlipayUserInfo?, errCode: Int, errMsg: String?) {
                                    when (errCode) {
                                        0 -> {
                                            results["auth_result"] = true
                                            val jsonObject = JSONObject()
                                            jsonObject.put("user_id", value!!.userId)
                                            jsonObject.put("nick_name", if (value.nickName.isNullOrEmpty()) "" else value.nickName)
                                            jsonObject.put("mobile", if (value.mobile.isNullOrEmpty()) "" else value.mobile)
                                            results["user_info"] = jsonObject.toString()
                                            onSuccess(callback, results, "success")
                                            // This method is given no host context, so the store
                                            // is opened with ConfigManager's app context.
                                            UserInfoStore.getInstance(ConfigManager.getInstance().getAppContext())
                                                .saveAuthInfo(value.userId, value.nickName, value.mobile, value.timestamp)
                                            Logger.d("AliPay", "alipay requestUserInfo success, callback fe: $results")
                                        }
                                        else -> {
                                            // The auth itself worked, but without user info
                                            // auth_result stays false.
                                            results["auth_failed_reason"] = "get_user_info_failed"
                                            onSuccess(callback, results, "success")
                                            Logger.d("AliPay", "alipay requestUserInfo failed")
                                        }
                                    }
                                }
                            }
                        )
                    }
                    else -> {
                        // Each failure code becomes a readable reason that ends with the code; for
                        // example -5 gives "auth_time_out, errCode = -5", -4 uses the text of the
                        // returned value, and an unlisted code such as -9 gives "auth_failed,
                        // errCode = -9".
                        results["auth_failed_reason"] = when (errCode) {
                            -1 -> "get_sign_failed, errCode = $errCode"
                            -2 -> "can_not_get_current_top_activity, errCode = $errCode"
                            -3 -> "auth_code_is_null, errCode = $errCode"
                            -4 -> value.toString() + ", errCode = $errCode"
                            -5 -> "auth_time_out, errCode = $errCode"
                            else -> "auth_failed, errCode = $errCode"
                        }
                        onSuccess(callback, results, "success")
                    }
                }
            }
        }
        // Starts the authorization with the signed string from requestSign; the outcome arrives in
        // authCallback.
        AlipayHelper.auth(value, authCallback)
    }

}
