package com.bytedance.ug.sdk.luckycat.api.callback

interface IRewardVideoAdCallback {
    fun onRewardSuccess(rewardData: RewardData)

    fun onRewardFail(errorCode: Int, errorMsg: String?, sdkErrorCode: Int)
}
