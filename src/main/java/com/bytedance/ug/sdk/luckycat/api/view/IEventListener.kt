package com.bytedance.ug.sdk.luckycat.api.view

import org.json.JSONObject

interface IEventListener {
    fun onEvent(name: String, params: JSONObject?)
}
