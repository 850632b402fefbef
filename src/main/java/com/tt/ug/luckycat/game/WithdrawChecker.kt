package com.tt.ug.luckycat.game

object WithdrawChecker {

    /**
     * The result offers a take-cash task: a task key with a positive amount.
     */
    fun canWithdraw(result: RedDoneResult): Boolean {
        return result.mainType.isNotEmpty() && result.mainAmount > 0
    }
}
