package com.bytedance.ug.sdk.luckycat.api.redpacket

import com.tt.ug.luckycat.game.ConfigManager
import com.tt.ug.luckycat.game.RedDoneResult
import org.json.JSONObject

/**
 * State of the current red-packet flow and its reports. The flow starts when the red packet shows
 * and ends with onEnd, which reports what happened and clears the state.
 */
object RedManager {

    const val TAG = "RedManager"

    /**
     * Set by the host when the flow was started from the SDK's web page.
     */
    @JvmStatic
    var fromH5 = false

    /**
     * A message key the host wants marked read when the red packet shows; it takes precedence
     * over the popup's own key.
     */
    @JvmStatic
    var readKey: String? = null

    @JvmStatic
    var mRedPacketEvent: RedPacketEvent? = null

    fun isFromH5(): Boolean = fromH5

    fun onShow(type: DialogType) {
        if (type == DialogType.RED_PACKET && mRedPacketEvent == null) {
            mRedPacketEvent = RedPacketEvent()
        }
        report("luckycat_dialog_show", JSONObject().put("dialog_type", type.name))
    }

    fun onClick(type: DialogType, zone: String) {
        report("luckycat_dialog_click", JSONObject().put("dialog_type", type.name).put("click_zone", zone))
    }

    fun onCloseClick(type: DialogType) {
        onClick(type, "close")
    }

    fun onOpenClick() {
        report("luckycat_red_packet_open", JSONObject())
    }

    fun onDismiss(type: DialogType) {
        report("luckycat_dialog_dismiss", JSONObject().put("dialog_type", type.name))
    }

    fun onEnd(status: EndStatus) {
        val event = mRedPacketEvent
        val params = JSONObject().put("status", status.name)
        if (event != null) {
            params.put("reward_type", event.result?.rewardType ?: "")
                .put("auto_withdraw", event.autoWithdrawTried)
                .put("withdraw_success", event.withdrawSucceeded)
        }
        report("luckycat_red_packet_end", params)
        mRedPacketEvent = null
        readKey = null
        fromH5 = false
    }

    private fun report(event: String, params: JSONObject) {
        ConfigManager.getInstance().onAppLogEvent(event, params.put("path", if (fromH5) "coin" else "app"))
    }

    /**
     * What happened in one red-packet flow.
     */
    class RedPacketEvent {
        var result: RedDoneResult? = null
            private set
        var autoWithdrawTried = false
            private set
        var withdrawSucceeded = false
            private set

        fun onRewardDone(result: RedDoneResult) {
            this.result = result
        }

        fun setAutoWithdraw(autoWithdraw: Boolean) {
            this.autoWithdrawTried = autoWithdraw
        }

        fun setWithdrawSuccess(withdrawSuccess: Boolean) {
            this.withdrawSucceeded = withdrawSuccess
        }
    }
}
