package com.tt.ug.luckycat.game

import java.math.BigDecimal
import java.math.RoundingMode

object CashTaskUtils {

    /**
     * Fen as yuan text, e.g. 30 -> "0.3", 100 -> "1".
     */
    fun formatAmount(amount: Int): String = formatMoney(amount / 100.0)

    /**
     * Yuan with at most two decimals and no trailing zeros.
     */
    fun formatMoney(money: Double): String {
        return BigDecimal(money).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
    }

    /**
     * The whole-yuan part of an amount in fen, e.g. 350 -> 3, 1288 -> 12.
     */
    fun getIntegerDigit(fen: Double): Int = (Math.round(fen) / 100).toInt()

    /**
     * The first decimal (jiao) digit of an amount in fen, e.g. 350 -> 5.
     */
    fun getDecimalDigit(fen: Double): Int = (Math.round(fen) / 10 % 10).toInt()

    fun hasDecimalPart(fen: Double): Boolean = Math.round(fen) % 100 != 0L

    /**
     * The channel a take-cash task pays to: its key names Alipay, otherwise WeChat.
     */
    fun getPayType(taskKey: String): WithdrawRequester.WithdrawType {
        return if (taskKey.contains("alipay", ignoreCase = true)) {
            WithdrawRequester.WithdrawType.ALIPAY
        } else {
            WithdrawRequester.WithdrawType.WX
        }
    }
}
