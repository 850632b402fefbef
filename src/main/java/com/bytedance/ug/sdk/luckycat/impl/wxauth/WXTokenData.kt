package com.bytedance.ug.sdk.luckycat.impl.wxauth

/**
 * A WeChat access token of the user, valid for expiresIn seconds.
 */
data class WXTokenData(
    val openId: String,
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Long
)
