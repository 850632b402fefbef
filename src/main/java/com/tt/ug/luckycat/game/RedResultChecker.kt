package com.tt.ug.luckycat.game

object RedResultChecker {

    /**
     * A result whose reward was granted, with a reward type.
     */
    fun isValid(result: RedDoneResult): Boolean {
        return result.errorCode == 0 && result.rewardType.isNotEmpty()
    }
}
