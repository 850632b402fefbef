/*
 * Tells the caller whether a permission, or every permission in a named group, is granted for the
 * host activity. The permission name is read from the data map, expanded through
 * PermissionConfig's map when it names a group, and checked by ConfigManager. The answer is a
 * status value chosen by PermissionConfig.
 */
package com.tt.ug.luckycat.game

import android.app.Activity
import android.text.TextUtils
import com.bytedance.ies.xbridge.XBridgeMethod
import com.bytedance.ies.xbridge.XBridgePlatformType
import com.bytedance.ies.xbridge.XReadableMap
import com.bytedance.ies.xbridge.bridgeInterfaces.XCoreBridgeMethod
import com.bytedance.ies.xbridge.utils.XReadableJSONUtils
import com.bytedance.ug.sdk.luckycat.utils.Logger
import org.json.JSONException
import org.json.JSONObject

class CheckPermissionMethod : XCoreBridgeMethod() {
    override val name = "luckycatCheckPermission"

    override fun handle(params: XReadableMap, callback: XBridgeMethod.Callback, type: XBridgePlatformType) {
        Logger.d("js-bridge", "$name called with params $params")
        val dataMap = params.getMap("data")
        // A missing data map gives a null object, which leads to the null permission name handled
        // in the run block below.
        val dataObject: JSONObject? = if (dataMap != null) XReadableJSONUtils.xReadableMapToJSONObject(dataMap) else null
        dataObject.let {
            // When data is present but has no permission key, optString returns "", which is
            // rejected by the emptiness check.
            val permissionName = it?.optString("permission")
            permissionName?.let { permissionNameStr ->
                if (TextUtils.isEmpty(permissionNameStr)) {
                    return@let onFailure(callback, 0, "permission is null")
                } else {
                    val activity = contextProviderFactory?.provideInstance(Activity::class.java)
                        ?: return@let onFailure(callback, 0, "activity not provided in host")
                    // A permission group name maps to its permissions, anything else is checked as is
                    val permissions = if (PermissionConfig.getPermissionMap().containsKey(permissionNameStr))
                        // A group name yields its mapped array; any other name is wrapped in a
                        // one-element array, so checkPermission always receives an array.
                        PermissionConfig.getPermissionMap()[permissionNameStr]
                    else
                        arrayOf(permissionNameStr)
                    val isGranted = ConfigManager.getInstance().checkPermission(activity, permissions)
                    val result = mutableMapOf<String, Any>()
                    try {
                        // If building the status throws JSONException, the error is logged and the
                        // result is sent without a status key.
                        result["status"] = if (isGranted) PermissionConfig.statusGranted() else PermissionConfig.statusDenied()
                    } catch (e: JSONException) {
                        Logger.e(e.toString())
                    }
                    // The result is returned with an empty message, unlike the other bridge
                    // methods here, which send "success".
                    onSuccess(callback, result, "")
                }
            }?: kotlin.run {
                onFailure(callback, 0, "permission is null")
            }
        }
    }

}
