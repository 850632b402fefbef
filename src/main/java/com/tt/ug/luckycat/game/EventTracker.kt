package com.tt.ug.luckycat.game

import org.json.JSONObject

object EventTracker {

    /**
     * Sends the event with the pairs as its parameters.
     */
    fun track(event: String, vararg params: Pair<String, Any>) {
        val json = JSONObject()
        params.forEach { (key, value) -> json.put(key, value) }
        ConfigManager.getInstance().onAppLogEvent(event, json)
    }
}
