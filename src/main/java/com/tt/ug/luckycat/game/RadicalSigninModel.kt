/*
 * Carries the ad dialog parameters that signinDonePre reads from the schema query, with every text
 * field defaulting to an empty string.
 */
package com.tt.ug.luckycat.game

data class RadicalSigninModel(
    val rit: Int,
    val adTaskKey: String,
    val amount: String = "",
    val displayBtn: String = "",
    val displayTop: String = "",
    val displayMiddle: String = "",
    val rewardType: String = "",
    val displayBottom: String = ""
)
