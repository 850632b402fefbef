/*
 * Receives the money granted for a watched video, or an error code.
 */
package com.tt.ug.luckycat.game

import com.bytedance.ug.sdk.luckycat.api.model.RewardMoney

interface RewardAdListener {
    fun onRewardMoney(reward: RewardMoney)

    fun onRewardError(code: Int, errMsg: String)
}
