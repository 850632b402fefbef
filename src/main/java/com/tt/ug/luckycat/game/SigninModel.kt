package com.tt.ug.luckycat.game

/**
 * A sign-in's result: the server's code (0, or 10012 when already signed in today), the 7 days'
 * rewards, the day reached, and the video offered for a second reward.
 */
class SigninModel(
    val status: Int,
    private val dayRewards: List<DayReward>,
    private val todayDay: Int,
    private val isAd: Boolean,
    private val rewardAmount: Int,
    private val rit: Int,
    private val adTaskKey: String,
    private val displayBtn: String,
    private val displayTag: String,
    private val displayTitleFirst: String,
    private val displayTitleSecond: String
) {

    fun getTitle(): String = displayTitleFirst

    fun getSubtitle(): String = displayTitleSecond

    fun getButtonHint(): String = displayBtn

    fun getTagText(): String = displayTag

    fun getContinuousDays(): Int = todayDay

    fun getProgress(): List<DayReward> = dayRewards

    fun canRewardAgain(): Boolean = isAd

    fun getTaskKey(): String = adTaskKey

    fun getAdRit(): Int = rit

    fun getAmount(): Int = rewardAmount
}
