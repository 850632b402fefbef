/*
 * Each method logs one fixed event name through ConfigManager, so every event carries the current
 * session id.
 */
package com.tt.ug.luckycat.game

import org.json.JSONObject

/**
 * Events of the red-packet flow.
 */
object RedStats {

    fun onDoneResponse() {
        ConfigManager.getInstance().onAppLogEvent("redpack_done_response")
    }

    fun onAutoWithdrawStart() {
        ConfigManager.getInstance().onAppLogEvent("redpack_auto_withdraw_start")
    }

    fun onAutoWithdrawEnd(result: WithdrawManager.WithdrawResult) {
        // The result's name goes in under the key "result"; events with no parameters print as {}.
        ConfigManager.getInstance().onAppLogEvent("redpack_auto_withdraw_end", JSONObject().put("result", result.name))
    }

    fun onTakingCashOut() {
        ConfigManager.getInstance().onAppLogEvent("redpack_take_cash")
    }

    fun onWithdrawStatus(status: WithdrawManager.WithdrawResult) {
        // This logs the same "result" key as onAutoWithdrawEnd, but under its own event name.
        ConfigManager.getInstance().onAppLogEvent("redpack_withdraw_status", JSONObject().put("result", status.name))
    }
}
