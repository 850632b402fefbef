package com.tt.ug.luckycat.game

/**
 * The server's take_cash_type: how the done dialog offers the take-cash task.
 */
object CashTypes {

    /** Withdraw with the button. */
    fun withdraw(): Int = 1

    /** Withdraw with the button, the backup channel as the alternative. */
    fun alternate(): Int = 2

    /** Watch a video first, then withdraw. */
    fun watchVideo(): Int = 3

    /** Paid directly; the dialog only shows the reward. */
    fun direct(): Int = 4
}
