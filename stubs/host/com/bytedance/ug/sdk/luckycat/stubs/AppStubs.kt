// Stand-in for the WeChat and Alipay apps on the Robolectric device: installs their packages, and
// gives WeChat's answer to the login request the WeChat OpenSDK sent it by handing a
// SendAuth.Resp to the library, as the host app's WeChat entry activity does. (The Alipay SDK's own
// auth talks to the Alipay app through the SDK's internal protocol, which has no stand-in here.)
package com.bytedance.ug.sdk.luckycat.stubs

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.bytedance.ug.sdk.luckycat.impl.wxauth.WXAuth
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.robolectric.Shadows.shadowOf

object AppStubs {

    const val WECHAT = "com.tencent.mm"
    const val ALIPAY = "com.eg.android.AlipayGphone"

    fun install(context: Context, packageName: String) {
        val info = PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
        }
        shadowOf(context.packageManager).installPackage(info)
    }

    /** The user's answer on WeChat's login page: a code when granted, a refusal otherwise. */
    fun answerWeChatAuth(context: Context, code: String?) {
        val resp = SendAuth.Resp().apply {
            errCode = if (code != null) BaseResp.ErrCode.ERR_OK else BaseResp.ErrCode.ERR_AUTH_DENIED
            this.code = code
        }
        WXAuth.getInstance(context).onResp(resp)
    }
}
