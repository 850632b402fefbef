package com.bytedance.ug.sdk.luckycat.api.callback

import org.json.JSONObject

interface IRequestNetworkCallback {
    fun onSuccess(data: JSONObject)

    fun onFailed(errorCode: Int, errMsg: String)
}
