package com.tt.ug.luckycat.game

/**
 * Settings of the reward dialogs and withdraw, with defaults the host app may change through
 * update.
 */
object SignInSettings {

    private var closeCountDownType = 1
    private var closeCountDownTime = 3L
    private var autoWithdrawEnabled = false
    private var withdrawNeedsLogin = true

    /**
     * @param closeCountDownType the dialogs' close button: 0 no countdown, 1 a countdown that can
     * be clicked through, any other value a countdown that must run out first
     * @param closeCountDownTime the countdown's length in seconds
     * @param autoWithdrawEnabled withdraw a red packet's cash right after opening, when logged in
     * @param withdrawNeedsLogin a withdraw asks a logged-out user to log in first
     */
    fun update(
        closeCountDownType: Int = this.closeCountDownType,
        closeCountDownTime: Long = this.closeCountDownTime,
        autoWithdrawEnabled: Boolean = this.autoWithdrawEnabled,
        withdrawNeedsLogin: Boolean = this.withdrawNeedsLogin
    ) {
        this.closeCountDownType = closeCountDownType
        this.closeCountDownTime = closeCountDownTime
        this.autoWithdrawEnabled = autoWithdrawEnabled
        this.withdrawNeedsLogin = withdrawNeedsLogin
    }

    fun closeCountDownType(): Int = closeCountDownType

    fun closeCountDownTime(): Long = closeCountDownTime

    fun isAutoWithdrawEnabled(): Boolean = autoWithdrawEnabled

    fun isWithdrawWithoutSignIn(): Boolean = !withdrawNeedsLogin
}
