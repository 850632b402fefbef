/*
 * Tells the caller whether a launcher shortcut can be created, along with the platform SDK level
 * and the raw code from ShortcutUtils. The flags are derived from that code, and the code itself
 * is always included so the caller can tell other failures apart.
 */
package com.tt.ug.luckycat.game

import android.content.Context
import android.os.Build
import com.bytedance.ies.xbridge.XBridgeMethod
import com.bytedance.ies.xbridge.XBridgePlatformType
import com.bytedance.ies.xbridge.XReadableMap
import com.bytedance.ies.xbridge.bridgeInterfaces.XCoreBridgeMethod
import com.bytedance.ug.sdk.luckycat.utils.Logger

class CheckShortcutSupportMethod : XCoreBridgeMethod() {
    private val methodName = "isSupportShortcut"
    override val name: String
        get() = methodName

    override fun handle(params: XReadableMap, callback: XBridgeMethod.Callback, type: XBridgePlatformType) {
        Logger.d("js-bridge", "$name called with params $params")
        val context =
            contextProviderFactory?.provideInstance(Context::class.java)
                ?: return onFailure(callback, 0, "context not provided in host")

        // The support code is looked up for the fixed shortcut id luckyCatShortcut.
        val code = ShortcutUtils.getSupportCode(context, "luckyCatShortcut")
        Logger.i("CheckSupportShortcutMethod", "isSupportCreateShortcut : $code")
        val result = mutableMapOf<String, Any>()
        // isSupport defaults to false; for example code -2 leaves it false and adds shortcutExist
        // true, and any code other than 0 or -2 leaves only isSupport false and the raw code.
        result["isSupport"] = false
        result["osVersion"] = Build.VERSION.SDK_INT
        result["code"] = code
        // 0: shortcut can be created, -2: shortcut already exists
        when (code) {
            0 -> result["isSupport"] = true
            -2 -> result["shortcutExist"] = true
        }
        onSuccess(callback, result, "success")
    }

}
