package com.tt.ug.luckycat.game

import com.bytedance.ug.sdk.luckycat.api.model.RewardMoney
import org.json.JSONObject

/**
 * Asks the server to grant the reward of a watched rewarded video. The listener is called on the
 * main thread.
 */
object RewardAdHelper {

    private const val VERIFY_PATH = "/luckycat/open/v1/task/done/excitation_ad"

    fun verify(
        taskKey: String,
        extra: JSONObject,
        awardAgain: Boolean,
        listener: RewardAdListener,
        urlParams: Map<String, String> = emptyMap()
    ) {
        val body = JSONObject(extra.toString())
            .put("task_key", taskKey)
            .put("is_award_again", awardAgain)
        ServerRequest.post(VERIFY_PATH, body, urlParams) { data, errCode, errMsg ->
            if (data != null) {
                listener.onRewardMoney(RewardMoney(data.optInt("reward_amount"), data.optString("reward_type")))
            } else {
                listener.onRewardError(errCode, errMsg)
            }
        }
    }
}
