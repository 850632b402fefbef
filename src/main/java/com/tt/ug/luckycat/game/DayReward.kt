/*
 * Wraps a single integer reward amount in a value type.
 */
package com.tt.ug.luckycat.game

data class DayReward(val rewardAmount: Int)
