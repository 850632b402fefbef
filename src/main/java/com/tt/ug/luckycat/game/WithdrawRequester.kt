/*
 * Sends a take-cash request to the reward server for WeChat or Alipay. Each public method builds
 * the pay-type part of the JSON body, and withdraw adds the task key and amount, posts the body
 * and turns the answer into a callback: success with the record id, or failure with a code and
 * message.
 */
package com.tt.ug.luckycat.game

import org.json.JSONObject

/**
 * The withdraw requests to the server. A request succeeds with the withdraw's record id.
 */
object WithdrawRequester {

    private const val WITHDRAW_PATH = "/luckycat/open/v1/wallet/take_cash"

    enum class WithdrawType {
        WX, ALIPAY
    }

    interface WithdrawRequestCallback {
        fun onSuccess(recordId: String)

        fun onFail(errCode: Int, errMsg: String)
    }

    fun withdrawByWechat(
        amount: Int,
        taskKey: String,
        openId: String?,
        accessToken: String?,
        urlParams: Map<String, String>,
        callback: WithdrawRequestCallback
    ) {
        // A null open id or access token is sent as an empty string, not left out of the body.
        withdraw(
            JSONObject().put("pay_type", "wx").put("open_id", openId.orEmpty()).put("access_token", accessToken.orEmpty()),
            amount, taskKey, urlParams, callback
        )
    }

    fun withdrawByAlipay(
        amount: Int,
        taskKey: String,
        userId: String,
        urlParams: Map<String, String>,
        callback: WithdrawRequestCallback
    ) {
        withdraw(JSONObject().put("pay_type", "alipay").put("user_id", userId), amount, taskKey, urlParams, callback)
    }

    private fun withdraw(
        body: JSONObject,
        amount: Int,
        taskKey: String,
        urlParams: Map<String, String>,
        callback: WithdrawRequestCallback
    ) {
        // put changes the caller's object and returns it, so the pay-type fields set by
        // withdrawByWechat or withdrawByAlipay stay in the posted body.
        body.put("task_key", taskKey).put("cash_amount", amount)
        ServerRequest.post(WITHDRAW_PATH, body, urlParams) { data, errCode, errMsg ->
            val recordId = data?.optString("record_id").orEmpty()
            // A non-empty record id means success. An answer that has data but no record id, such
            // as {"record_id": ""}, fails with the illegal-response code. The server's own code
            // and message are passed on only when data is null.
            when {
                recordId.isNotEmpty() -> callback.onSuccess(recordId)
                data != null -> callback.onFail(ServerRequest.CODE_ILLEGAL_RESPONSE, "no withdraw record")
                else -> callback.onFail(errCode, errMsg)
            }
        }
    }
}
