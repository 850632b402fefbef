/*
 * Reports withdraw-flow events through ConfigManager's app log. Each event has a fixed name and is
 * tagged with the enum name of where the flow was entered from.
 */
package com.tt.ug.luckycat.game

import org.json.JSONObject

/**
 * Events of the withdraw flow.
 */
object WithdrawStats {

    fun reportWithdrawStart(enterFrom: WithdrawManager.EnterFrom) {
        send("withdraw_start", enterFrom)
    }

    fun onResult(
        enterFrom: WithdrawManager.EnterFrom,
        type: WithdrawRequester.WithdrawType,
        result: WithdrawManager.WithdrawResult
    ) {
        // Both values are logged by their enum names, so renaming a constant changes what the log
        // receives.
        send("withdraw_end", enterFrom, JSONObject().put("pay_type", type.name).put("result", result.name))
    }

    fun reportWechatWithdrawStart(enterFrom: WithdrawManager.EnterFrom) {
        send("withdraw_wx_start", enterFrom)
    }

    fun reportWithdrawResult(enterFrom: WithdrawManager.EnterFrom, errCode: Int) {
        send("withdraw_request_result", enterFrom, JSONObject().put("code", errCode))
    }

    fun reportAuthResult(enterFrom: WithdrawManager.EnterFrom, success: Boolean, reason: String) {
        send("withdraw_auth_result", enterFrom, JSONObject().put("success", success).put("reason", reason))
    }

    private fun send(event: String, enterFrom: WithdrawManager.EnterFrom, params: JSONObject = JSONObject()) {
        // enter_from is added to the caller's params object itself, after the event's own fields.
        // The default argument is evaluated on each call, so calls without params never share an
        // object.
        ConfigManager.getInstance().onAppLogEvent(event, params.put("enter_from", enterFrom.name))
    }
}
