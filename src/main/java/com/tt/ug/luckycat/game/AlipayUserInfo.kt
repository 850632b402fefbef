package com.tt.ug.luckycat.game

/**
 * The Alipay account a withdraw pays to; timestamp is when it was authorised, in milliseconds.
 */
data class AlipayUserInfo(
    val userId: String,
    val nickName: String?,
    val mobile: String?,
    val timestamp: Long
)
