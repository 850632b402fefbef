package com.bytedance.ug.sdk.luckycat.api.callback

import com.bytedance.ug.sdk.luckycat.api.view.IExposeView
import org.json.JSONObject

interface IGoRewardCallback {
    fun onSuccess(data: JSONObject?, view: IExposeView?)

    fun onFail(code: Int, msg: String?)
}
