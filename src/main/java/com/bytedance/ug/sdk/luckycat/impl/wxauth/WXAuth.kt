package com.bytedance.ug.sdk.luckycat.impl.wxauth

import android.content.Context
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tt.ug.luckycat.game.ConfigManager
import com.tt.ug.luckycat.game.EventBus
import com.tt.ug.luckycat.game.RefreshTokenEvent
import com.tt.ug.luckycat.game.WxTokenRefresher

/**
 * WeChat login through the WeChat OpenSDK, with the app id the host gave ConfigManager.
 */
class WXAuth private constructor(private val context: Context) {

    fun getAppId(): String? = ConfigManager.getInstance().wxAppId

    private fun api(): IWXAPI = WXAPIFactory.createWXAPI(context, getAppId(), false)

    fun isWXInstalled(): Boolean = api().isWXAppInstalled

    /**
     * Opens WeChat's login page; false when WeChat could not be reached.
     */
    fun sendAuth(): Boolean {
        val api = api()
        api.registerApp(getAppId())
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "luckycat_withdraw"
        return api.sendReq(req)
    }

    /**
     * WeChat's answer, which the host's WeChat entry activity hands on. A granted login is turned
     * into a token; the outcome is posted as a RefreshTokenEvent.
     */
    fun onResp(resp: BaseResp) {
        val code = (resp as? SendAuth.Resp)?.code
        if (resp.errCode == BaseResp.ErrCode.ERR_OK && !code.isNullOrEmpty()) {
            WxTokenRefresher.authWithCode(code)
        } else {
            EventBus.getInstance().post(RefreshTokenEvent(false, null, null))
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context): WXAuth = WXAuth(context.applicationContext)
    }
}
