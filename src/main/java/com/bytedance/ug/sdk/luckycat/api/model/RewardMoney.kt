package com.bytedance.ug.sdk.luckycat.api.model

/**
 * A reward the server granted: its amount and type ("gold", "rmb", ...).
 */
class RewardMoney(val amount: Int, val rewardType: String)
