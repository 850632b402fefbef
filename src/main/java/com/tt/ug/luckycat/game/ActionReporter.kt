package com.tt.ug.luckycat.game

import org.json.JSONObject

/**
 * Reports the outcome of the red-packet requests.
 */
object ActionReporter {

    fun reportPopupResult(code: Int, msg: String) {
        report("redpack_popup_result", code, msg)
    }

    fun reportDoneResult(code: Int, msg: String) {
        report("redpack_done_result", code, msg)
    }

    private fun report(event: String, code: Int, msg: String) {
        ConfigManager.getInstance().onAppLogEvent(event, JSONObject().put("code", code).put("msg", msg))
    }
}
