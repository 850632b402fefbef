// Stand-in for the WeChat app: installs its package on the Robolectric device, and answers the
// login request the WeChat OpenSDK sent it by handing a SendAuth.Resp to the library, as the host
// app's WeChat entry activity does.
package com.bytedance.ug.sdk.luckycat.stubs

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.bytedance.ug.sdk.luckycat.impl.wxauth.WXAuth
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.robolectric.Shadows.shadowOf

object WeChatAppStub {

    const val PACKAGE = "com.tencent.mm"

    fun install(context: Context) {
        val info = PackageInfo().apply {
            packageName = PACKAGE
            applicationInfo = ApplicationInfo().apply { packageName = PACKAGE }
        }
        shadowOf(context.packageManager).installPackage(info)
    }

    /** The user's answer on WeChat's login page: a code when granted, a refusal otherwise. */
    fun answerAuth(context: Context, code: String?) {
        val resp = SendAuth.Resp().apply {
            errCode = if (code != null) BaseResp.ErrCode.ERR_OK else BaseResp.ErrCode.ERR_AUTH_DENIED
            this.code = code
        }
        WXAuth.getInstance(context).onResp(resp)
    }
}
