/*
 * Tells the caller whether WeChat is installed and which WeChat SDK version string the app
 * reports. A missing host context ends the call with onFailure; otherwise the call always
 * succeeds.
 */
package com.tt.ug.luckycat.game

import android.content.Context
import com.bytedance.ies.xbridge.XBridgeMethod
import com.bytedance.ies.xbridge.XBridgePlatformType
import com.bytedance.ies.xbridge.XReadableMap
import com.bytedance.ies.xbridge.bridgeInterfaces.XCoreBridgeMethod
import com.bytedance.ug.sdk.luckycat.impl.wxauth.WXAuth
import com.bytedance.ug.sdk.luckycat.utils.Logger

class WechatPaySupportMethod : XCoreBridgeMethod() {
    override val name = "isWechatPaySupport"

    override fun handle(params: XReadableMap, callback: XBridgeMethod.Callback, type: XBridgePlatformType) {
        Logger.d("WXAuth", "$name called with params $params")
        val context =
            contextProviderFactory?.provideInstance(Context::class.java)
                ?: return onFailure(callback, 0, "context not provided in host")
        val result = mutableMapOf<String, Any>()
        // isSupport reflects only WXAuth's installation check; no payment-specific capability is
        // queried here.
        result["isSupport"] = WXAuth.getInstance(context).isWXInstalled()
        // This is a constant, so it is the same on every call.
        result["openSdkVersion"] = "com.tencent.mm.opensdk:wechat-sdk-android:6.8.0"
        onSuccess(callback, result, "success")
    }

}
