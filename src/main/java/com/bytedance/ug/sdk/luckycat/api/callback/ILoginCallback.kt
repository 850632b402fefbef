package com.bytedance.ug.sdk.luckycat.api.callback

interface ILoginCallback {
    fun loginSuccess()

    fun loginFailed(errCode: Int, errMsg: String?)
}
