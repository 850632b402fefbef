package com.bytedance.ug.sdk.luckycat.api.callback

/**
 * One event of a rewarded video: resultCode 2 means the reward was earned, 7 that the ad closed.
 * isAwardAgain marks the extra reward of a second round.
 */
class RewardData(val resultCode: Int, val isAwardAgain: Boolean = false)
