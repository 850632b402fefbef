package com.tt.ug.luckycat.game

/**
 * An event of the withdraw flow, posted on the EventBus.
 */
open class WithdrawEvent
