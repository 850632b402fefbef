/*
 * Receives a sign-in's SigninModel, or a failure code and message.
 */
package com.tt.ug.luckycat.game

interface RewardCallback {
    fun onSuccess(model: SigninModel)

    fun onFail(code: Int, msg: String?)
}
