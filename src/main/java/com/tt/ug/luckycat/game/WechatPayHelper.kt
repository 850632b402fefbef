package com.tt.ug.luckycat.game

import android.app.Activity
import com.bytedance.ug.sdk.luckycat.impl.privacy.PrivacyDialogActivity

/**
 * Asks the user's consent before a withdraw reads the WeChat account.
 */
object WechatPayHelper {

    private const val PRIVACY_PATH = "/luckycat/open/v1/page/wx_privacy"

    /**
     * Shows the privacy dialog; the callback gets its agree or reject once.
     */
    fun requestAuth(activity: Activity, callback: PrivacyDialogActivity.PrivacyDialogCallback) {
        val url = ConfigManager.getInstance().getApiHost() + PRIVACY_PATH
        val content = "提现到微信需要获取你的微信昵称、头像和 openid，用于确认收款账户。" +
                "详情请阅读<a href=\"$url\">《微信提现授权说明》</a>。"
        PrivacyDialogActivity.startPrivacyDialog(activity, content, callback)
    }
}
