// Stand-in for the host app's account (login) and rewarded-video ad services, which the host
// hands to ConfigManager.init. Login answers as the run sets it; a shown ad reports "reward
// earned" (resultCode 2) then "closed" (7) on the main thread, or fails when the run sets a code,
// or, when the run plays the ad itself, reports nothing until the run calls its callback.
package com.bytedance.ug.sdk.luckycat.stubs

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.bytedance.ug.sdk.luckycat.api.callback.ILoginCallback
import com.bytedance.ug.sdk.luckycat.api.callback.IRewardVideoAdCallback
import com.bytedance.ug.sdk.luckycat.api.callback.RewardData
import com.tt.ug.luckycat.game.ConfigManager
import org.json.JSONObject

class HostServicesStub : ConfigManager.AccountService, ConfigManager.RewardVideoService {

    var loggedIn = false
    var loginSucceeds = true
    var loginCalls = 0
    /** When not 0, a shown ad fails with this code. */
    var adFailCode = 0
    /** The rits of the preloaded and of the shown ads, in order. */
    val preloaded = mutableListOf<String>()
    val shown = mutableListOf<String>()
    /** When false, a shown ad waits for the run to report its events through adCallback. */
    var adPlaysItself = true
    /** The callback of the ad shown last. */
    var adCallback: IRewardVideoAdCallback? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    override fun isLoggedIn(): Boolean = loggedIn

    override fun login(activity: Activity, platform: String, enterFrom: String, callback: ILoginCallback) {
        loginCalls++
        mainHandler.post {
            if (loginSucceeds) {
                loggedIn = true
                callback.loginSuccess()
            } else {
                callback.loginFailed(-1, "login cancelled")
            }
        }
    }

    override fun preload(context: Context?, rit: String, extra: JSONObject, callback: IRewardVideoAdCallback) {
        preloaded.add(rit)
    }

    override fun show(context: Context?, rit: String, extra: JSONObject, taskName: String, callback: IRewardVideoAdCallback) {
        shown.add(rit)
        adCallback = callback
        if (!adPlaysItself) return
        mainHandler.post {
            if (adFailCode != 0) {
                callback.onRewardFail(adFailCode, "ad failed", adFailCode)
            } else {
                callback.onRewardSuccess(RewardData(2))
                callback.onRewardSuccess(RewardData(7))
            }
        }
    }
}
