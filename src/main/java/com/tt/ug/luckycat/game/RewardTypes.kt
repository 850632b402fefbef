package com.tt.ug.luckycat.game

/**
 * The server's reward_type of a red packet.
 */
object RewardTypes {

    fun cashType(): String = "cash"

    fun coinType(): String = "coin"

    fun cashAndCoinType(): String = "cash_coin"

    /** Cash that is withdrawn right after opening. */
    fun autoWithdrawType(): String = "auto_withdraw"
}
