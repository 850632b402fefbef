package com.tt.ug.luckycat.game

/**
 * How the radical sign-in dialog ended.
 */
interface RadicalDialogListener {
    /** The close button. */
    fun onClose()

    /** The bottom text: sign in without the video. */
    fun onSkip()

    /** The video failed. */
    fun onRewardFail(errno: Int, msg: String?)

    /** The video closed; isRewarded when its reward was granted. */
    fun onRewardClose(isRewarded: Boolean)
}
