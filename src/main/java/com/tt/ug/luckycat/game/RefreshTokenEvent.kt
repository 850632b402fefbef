package com.tt.ug.luckycat.game

/**
 * The outcome of WeChat's login: a new access token, or a failure.
 */
class RefreshTokenEvent(
    private val refreshSuccess: Boolean,
    private val accessToken: String?,
    private val openId: String?
) : WithdrawEvent() {

    fun isRefreshSuccess(): Boolean = refreshSuccess

    fun getAccessToken(): String? = accessToken

    fun getOpenId(): String? = openId

    override fun toString(): String = "RefreshTokenEvent(success=$refreshSuccess, openId=$openId)"
}
