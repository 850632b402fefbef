/*
 * Carries a balance withdrawal from the user's request to one result on a WithdrawCallback, paying
 * out by WeChat or Alipay. goWithdraw may sign the user in first. goWithdrawAfterAgree then
 * chooses the payment path from the task key's pay type. Each path gets credentials (a stored or
 * refreshed WeChat token, a fresh WeChat auth, or stored, queried or requested Alipay user info)
 * before calling WithdrawRequester. Both paths keep the caller's callback in a local nullable
 * variable that most outcomes clear after reporting, so a later event finds it null and stays
 * silent. Across calls the object keeps two flags: whether the progress toast has been shown and
 * whether an Alipay auth succeeded.
 */
package com.tt.ug.luckycat.game

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import com.bytedance.ug.luckycat_pangle_sdk.R
import com.bytedance.ug.sdk.luckycat.api.callback.ILoginCallback
import com.bytedance.ug.sdk.luckycat.api.model.SchemaModel
import com.bytedance.ug.sdk.luckycat.impl.privacy.PrivacyDialogActivity
import com.bytedance.ug.sdk.luckycat.impl.wxauth.WXAuth
import com.bytedance.ug.sdk.luckycat.impl.wxauth.WXTokenData
import com.bytedance.ug.sdk.luckycat.utils.Logger
import com.tt.ug.luckycat.game.WithdrawRequester.WithdrawRequestCallback
import com.tt.ug.luckycat.game.WxTokenRefresher.WxTokenCallback
import kotlin.jvm.JvmStatic

object WithdrawManager {
    /*余额提现相关*/

    private const val TAG = "WithDrawManager"

    /**
     * Set to true the first time the WeChat auth progress toast is shown. Nothing in this object
     * sets it back, so that toast appears at most once while this object lives, whatever the later
     * showProgress values.
     */
    private var wxToastShown = false
    /**
     * Set to true by requestAlipayAuth once the Alipay auth step returns errCode 0. It is also
     * writable from outside through setAuthSuccess, and it is never cleared here.
     */
    private var authSuccess = false

    @JvmStatic
    fun isAuthSuccess(): Boolean {
        return authSuccess
    }

    @JvmStatic
    fun setAuthSuccess(authSuccess: Boolean) {
        this.authSuccess = authSuccess
    }

    /**
     * Passed unchanged to every WithdrawStats report; nothing in this object branches on it.
     */
    enum class EnterFrom {
        RED_PACKET_AUTO, RED_PACKET
    }

    /**
     * The amount lives on the enum constant itself, so withAmount changes the shared singleton and
     * returns that same constant. Every holder of the constant sees the last value set. For
     * example, after WITHDRAW_SUCCESS_DIALOG_WX.withAmount(500), getAmount() returns 500 until the
     * next withAmount call. Only the two success constants get an amount here; the others keep
     * their initial 0.
     */
    enum class WithdrawResult(private var amount: Int) {
        WITHDRAW_CANCEL_NOT_LOGIN(0),               /*登录失败，取消提现*/
        WITHDRAW_WX_AUTH_DISAGREE(0),               /*微信授权阶段：不同意微信授权协议*/
        WITHDRAW_WX_NO_INSTALL(0),                  /*微信提现阶段：手机未安装微信*/
        WITHDRAW_WX_NO_PARAMS(0),                   /*微信提现阶段：未配置微信AppId*/
        WITHDRAW_WX_AUTH_FAIL(0),                   /*微信提现阶段：微信授权失败*/
        WITHDRAW_TIMEOUT(0),                        /*微信提现阶段：拉起微信授权后回到页面，3s后仍无授权结果，判断为超时*/
        WITHDRAW_FAIL_WX(0),                        /*微信提现阶段：拿到有效的access_token后，但提现失败*/
        WITHDRAW_FAIL_ALIPAY(0),                    /*支付宝提现失败*/

        WITHDRAW_SUCCESS_DIALOG_WX(0),                    /*微信提现阶段成功*/
        WITHDRAW_SUCCESS_DIALOG_ALIPAY(0),                /*支付宝提现阶段成功*/
        ;

        fun withAmount(amount: Int): WithdrawResult {
            this.amount = amount
            return this
        }

        fun getAmount(): Int {
            return amount
        }
    }

    /**
     * Single outlet for every outcome of a withdrawal, from sign-in failure through to the payout
     * result.
     */
    interface WithdrawCallback {
        fun onResult(result: WithdrawResult)
    }

    @JvmStatic
    fun init() {
    }

    /**
     * 提现入口
     * 支持两种支付方式，微信支付、支付宝提现
     *
     * @param activity 调起微信/支付宝授权时需要Activity
     * @param enterFrom WithdrawManager.EnterFrom
     * @param cashAmount 提现金额
     * @param cashTaskKey 提现任务的task_key
     * @param showProgress 是否显示提现进度条
     */
    fun goWithdraw(
        activity: Activity,
        enterFrom: EnterFrom,
        cashAmount: Int,
        cashTaskKey: String,
        showProgress: Boolean,
        urlParams: Map<String, String>,
        callback: WithdrawCallback
    ) {
        // Sign-in is required only when this setting is off. Otherwise the withdraw goes ahead
        // whatever the sign-in state.
        val withdrawWithoutSignIn: Boolean = SignInSettings.isWithdrawWithoutSignIn()

        // Read before any sign-in attempt and only consulted when the setting above is off.
        val isSignIn: Boolean = ConfigManager.getInstance().isLoggedIn

        Logger.d(
            TAG, "goWithdraw, withdrawWithoutSignIn = "
                    + withdrawWithoutSignIn + ", isSignIn = " + isSignIn
        )
        // Runs on every call, before any sign-in check. A withdraw start is therefore recorded
        // even when the login that follows fails.
        ConfigManager.getInstance().updateSession("start_withdraw")
        WithdrawStats.reportWithdrawStart(enterFrom)
        if (!withdrawWithoutSignIn) {
            if (!isSignIn) {
                Logger.d(
                    TAG,
                    "not sign in, sign in first."
                )
                // The result arrives asynchronously. Success continues exactly as an already
                // signed-in user would; failure ends the attempt with WITHDRAW_CANCEL_NOT_LOGIN.
                ConfigManager.getInstance().login(activity, "", "", object : ILoginCallback {
                    override fun loginSuccess() {
                        Logger.d(
                            TAG,
                            "login success"
                        )
                        goWithdrawAfterAgree(
                            activity,
                            enterFrom,
                            cashAmount,
                            cashTaskKey,
                            showProgress,
                            urlParams,
                            callback
                        )
                    }

                    override fun loginFailed(errCode: Int, errMsg: String?) {
                        Logger.d(
                            TAG,
                            "login fail"
                        )
                        callback.onResult(WithdrawResult.WITHDRAW_CANCEL_NOT_LOGIN)
                    }
                })
            } else {
                Logger.d(
                    TAG,
                    "had been signed in, withdraw."
                )
                goWithdrawAfterAgree(
                    activity,
                    enterFrom,
                    cashAmount,
                    cashTaskKey,
                    showProgress,
                    urlParams,
                    callback
                )
            }
        } else {
            Logger.d(
                TAG,
                "unnecessary to check signing in status. just withdraw."
            )
            goWithdrawAfterAgree(
                activity,
                enterFrom,
                cashAmount,
                cashTaskKey,
                showProgress,
                urlParams,
                callback
            )
        }
    }

    /**
     * Routes by the task key's pay type. Only ALIPAY goes to Alipay, and any other value goes to
     * WeChat. The Alipay path skips the privacy consent and ignores showProgress. The WeChat path
     * first waits for the user to agree.
     */
    fun goWithdrawAfterAgree(
        context: Activity,
        enterFrom: EnterFrom,
        cashAmount: Int,
        cashTaskKey: String,
        showProgress: Boolean,
        urlParams: Map<String, String>,
        callback: WithdrawCallback
    ) {
        Logger.d(
            TAG,
            "goWithDrawAfterAgree"
        )
        // For enum constants, the identity check === gives the same answer as ==.
        if (CashTaskUtils.getPayType(cashTaskKey) === WithdrawRequester.WithdrawType.ALIPAY) {
            Logger.d(
                TAG, "cashAmount = " + cashAmount + ", cashTaskKey = "
                        + cashTaskKey + ", goto alipay"
            )
            goWithdrawByAlipay(context, enterFrom, cashAmount, cashTaskKey, urlParams, callback)
        } else {
            Logger.d(
                TAG, "cashAmount = " + cashAmount + "， cashTaskKey = "
                        + cashTaskKey + ", goto wechat pay"
            )
            // The consent dialog reports through this callback. Agreeing starts the WeChat path
            // with toasts on failure left at their default (true). Rejecting ends the attempt with
            // WITHDRAW_WX_AUTH_DISAGREE.
            WechatPayHelper.requestAuth(context, object : PrivacyDialogActivity.PrivacyDialogCallback {
                override fun onAgreed() {
                    Logger.d(
                        TAG,
                        "agree"
                    )
                    goWithdrawByWechat(
                        context,
                        enterFrom,
                        cashAmount,
                        cashTaskKey,
                        showProgress,
                        urlParams,
                        callback
                    )
                }

                override fun onRejected() {
                    Logger.d(
                        TAG,
                        "disagree"
                    )
                    callback.onResult(WithdrawResult.WITHDRAW_WX_AUTH_DISAGREE)
                }
            })
        }
    }

    /**
     * Chooses a token source in a fixed order. WeChat not installed gives NO_INSTALL. A stored,
     * valid access token withdraws at once. An app id plus a refresh token refreshes the token. An
     * app id alone starts a full auth. With none of these it reports NO_PARAMS. showFailToast
     * controls both the withdraw-failure and the auth-failure toasts.
     */
    fun goWithdrawByWechat(
        context: Activity,
        enterFrom: EnterFrom,
        cashAmount: Int,
        cashTaskKey: String,
        showProgress: Boolean,
        urlParams: Map<String, String>,
        callback: WithdrawCallback,
        showFailToast: Boolean = true
    ) {
        Logger.d(TAG, "goWithdrawByWechat")
        // Shadows the parameter so the listeners below can clear it. Null means a result has
        // already been delivered, and every later handler checks it before reporting or sending a
        // request.
        var callback: WithdrawCallback? = callback
        // Auth state shared by the token callbacks, the event listener and the resume timeout: -1
        // means no result yet, 0 means a token was obtained, 1 means auth failed.
        var authResult: Int = -1

        WithdrawStats.reportWechatWithdrawStart(enterFrom)

        // One listener serves all three token sources, so the outcome is reported the same way
        // whichever path produced the token.
        val withdrawListener: WithdrawRequestCallback = object : WithdrawRequestCallback {
            override fun onSuccess(recordId: String) {
                Logger.d(
                    TAG,
                    "goWithdrawByWechat withdrawCallback onSuccess"
                )
                // A success is logged to the stats as 0, and a failure as the server's errCode.
                WithdrawStats.reportWithdrawResult(enterFrom, 0)
                callback?.onResult(WithdrawResult.WITHDRAW_SUCCESS_DIALOG_WX.withAmount(cashAmount))
                callback = null
            }

            override fun onFail(errCode: Int, errMsg: String) {
                Logger.d(
                    TAG,
                    "goWithdrawByWechat withdrawCallback onFail $errCode, $errMsg"
                )
                WithdrawStats.reportWithdrawResult(enterFrom, errCode)
                if (showFailToast) {
                    // Uses the application context from ConfigManager, so the toast does not
                    // depend on the activity still being alive. The text is the errMsg from the
                    // withdraw request.
                    Toast.makeText(ConfigManager.getInstance().getAppContext(), errMsg, Toast.LENGTH_SHORT).show()
                }
                callback?.onResult(WithdrawResult.WITHDRAW_FAIL_WX)
                callback = null
            }
        }

        // Receives the result of both a token refresh and a full WeChat auth request.
        val wxCallback: WxTokenCallback = object : WxTokenCallback {
            override fun onSuccess(data: WXTokenData) {
                Logger.d(
                    TAG,
                    "goWithdrawByWechat wxCallback onSuccess $data"
                )
                // Set before the callback check, so a pending resume timeout sees the result and
                // does not fire even when nothing else is done.
                authResult = 0
                // If the timeout has already reported, a late token is dropped and no withdraw
                // request is sent.
                if (callback != null) {
                    WithdrawStats.reportAuthResult(enterFrom, true, "auth_success")
                    WithdrawRequester.withdrawByWechat(
                        cashAmount, cashTaskKey,
                        data.openId, data.accessToken, urlParams, withdrawListener
                    )
                }
            }

            override fun onFailure(errCode: Int, msg: String) {
                Logger.d(
                    TAG, "goWithdrawByWechat wxCallback onFailure $errCode $msg",
                )
                authResult = 1     //fail也是1
                if (callback != null) {
                    WithdrawStats.reportAuthResult(enterFrom, false, "auth_fail")
                    if (showFailToast) {
                        Toast.makeText(
                            ConfigManager.getInstance().getAppContext(), WX_AUTH_FAIL_MSG, Toast.LENGTH_SHORT
                        )
                            .show()
                    }
                    callback?.onResult(WithdrawResult.WITHDRAW_WX_AUTH_FAIL)
                    callback = null
                }
            }

            // Watches for the starting activity to come back from WeChat. The listener is
            // registered on the Application because the return can only be seen through lifecycle
            // events.
            override fun onStartAuth() {
                context.application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
                    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
                    override fun onActivityStarted(activity: Activity) {}
                    override fun onActivityResumed(activity: Activity) {
                        // Only the activity that started the auth counts, and only while no result
                        // has been delivered.
                        if (activity == context && callback != null) {
                            Logger.d(
                                TAG, "current activity resumed"
                            )
                            if (authResult == -1) {
                                Logger.d(
                                    TAG,
                                    "current activity resumed, but no auth result"
                                )
                                // Example: the user returns at t=0 with authResult still -1. If a
                                // token arrives at t=2s, authResult becomes 0 and this runnable
                                // does nothing. If nothing arrives, at t=3s it reports
                                // WITHDRAW_TIMEOUT and clears the callback.
                                Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
                                    override fun run() {
                                        if (authResult == -1 && callback != null) {
                                            Logger.d(
                                                TAG,
                                                "still no auth result after 3 secs"
                                            )
                                            WithdrawStats.reportAuthResult(enterFrom, false, "timeout")
                                            callback?.onResult(
                                                WithdrawResult.WITHDRAW_TIMEOUT
                                            )
                                            callback = null
                                        }
                                    }
                                }, 3 * 1000L)
                            }
                        }
                        // Another activity resuming first (such as the host's WeChat entry screen)
                        // leaves the listener waiting for the one that started auth.
                        if (activity == context) context.application.unregisterActivityLifecycleCallbacks(this)
                    }

                    override fun onActivityPaused(activity: Activity) {}
                    override fun onActivityStopped(activity: Activity) {}
                    override fun onActivitySaveInstanceState(
                        activity: Activity,
                        outState: Bundle
                    ) {
                    }

                    // Removes the listener if the starting activity is destroyed without resuming,
                    // so it does not outlive that activity.
                    override fun onActivityDestroyed(activity: Activity) {
                        if (activity == context) context.application.unregisterActivityLifecycleCallbacks(this)
                    }
                })
            }
        }

        // Checked before any token work. Without WeChat installed, no stats auth result is
        // reported and nothing else runs.
        if (!WXAuth.getInstance(context).isWXInstalled()) {
            Logger.d(
                TAG, "goWithdrawByWechat WITHDRAW_WX_NO_INSTALL"
            )
            callback?.onResult(WithdrawResult.WITHDRAW_WX_NO_INSTALL)
            callback = null
        } else {
            // Both a stored token and the refresher's validity check are needed. A stored but
            // expired token falls through to the refresh branch.
            if (WxTokenStore.getInstance(context).getAccessToken() != null && WxTokenRefresher.isAccessTokenValid()) {
                //有效AccessToken
                Logger.d(
                    TAG,
                    "goWithdrawByWechat access_token有效"
                )
                // A valid stored token counts as a successful auth in the stats, although no auth
                // UI was shown.
                WithdrawStats.reportAuthResult(enterFrom, true, "access_token_valid")
                WithdrawRequester.withdrawByWechat(
                    cashAmount,
                    cashTaskKey,
                    WxTokenStore.getInstance(context).getOpenId() ?: "",
                    WxTokenStore.getInstance(context).getAccessToken() ?: "",
                    urlParams,
                    withdrawListener
                )
            } else {
                // A refresh needs both the app id and a stored refresh token. Its result comes
                // back through wxCallback like a full auth.
                if (!WXAuth.getInstance(context).getAppId().isNullOrEmpty() &&
                    !WxTokenStore.getInstance(context).getRefreshToken().isNullOrEmpty()
                ) {
                    //有效的RefreshToken，可通过refresh_token刷新access_token
                    Logger.d(
                        TAG,
                        "goWithdrawByWechat refresh_token刷新access_token"
                    )
                    WxTokenRefresher.refreshAccessToken(
                        WxTokenStore.getInstance(context).getRefreshToken() ?: "",
                        urlParams,
                        wxCallback
                    )
                } else {
                    // A full auth needs only the app id; without it no token can be obtained at
                    // all.
                    if (!WXAuth.getInstance(context).getAppId().isNullOrEmpty()) {
                        Logger.d(
                            TAG,
                            "goWithdrawByWechat 微信授权获取access_token appId = " + WXAuth.getInstance(
                                context
                            ).getAppId()
                        )
                        // Shown only when the caller asks for progress and only once, because the
                        // flag is never cleared.
                        if (showProgress && !wxToastShown) {
                            wxToastShown = true
                            // A toast with a custom centered view, carrying the indeterminate
                            // progress layout instead of text.
                            val toast: Toast = Toast(context)
                            toast.setGravity(Gravity.CENTER, 0, 0)
                            val inflater: LayoutInflater = LayoutInflater.from(context)
                            val toastView: View =
                                inflater.inflate(R.layout.luckycat_indeterminate_progress_toast, null)
                            toast.setView(toastView)
                            toast.setDuration(Toast.LENGTH_SHORT)
                            toast.show()
                        }
                        //直接微信授权，获取access_token
                        EventBus.getInstance().register(object : EventListener {
                            // Receives every event posted to the bus. Only a RefreshTokenEvent is
                            // acted on; anything else is logged and leaves the listener
                            // registered.
                            override fun onEvent(event: WithdrawEvent?) {
                                Logger.d(
                                    TAG,
                                    "received event className :" + event?.javaClass?.getName()
                                )
                                if (event is RefreshTokenEvent) {
                                    Logger.d(
                                        TAG,
                                        "received refreshToken event. $event"
                                    )
                                    // Unregisters before the callback check, so the listener is
                                    // removed on its first token event even when the result was
                                    // already reported.
                                    EventBus.getInstance().unregister(this)
                                    // A call that has already reported (its timeout, or an
                                    // auth request that was not sent) withdraws nothing.
                                    if (callback == null) {
                                        return
                                    }
                                    // The debug toast uses the activity as its context, unlike the
                                    // failure toasts that use the application context.
                                    val msg: String =
                                        ("received event : isRefreshSuccess = " + event.isRefreshSuccess())
                                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                                    // Success needs the event's flag plus a non-empty access token
                                    // and open id. For example, a true flag with an empty open id
                                    // counts as failure.
                                    val isSuccess: Boolean = (event.isRefreshSuccess()
                                            && !event.getAccessToken().isNullOrEmpty()
                                            && !event.getOpenId().isNullOrEmpty())
                                    // This is the token result of the auth, so the timeout
                                    // after returning no longer fires.
                                    authResult = if (isSuccess) 0 else 1
                                    if (isSuccess) {
                                        Logger.d(
                                            TAG,
                                            "redPacket wx success, from user token."
                                        )
                                        // Same withdraw request as the other token sources, using
                                        // the token carried by the event instead of the stored
                                        // one.
                                        WithdrawRequester.withdrawByWechat(
                                            cashAmount,
                                            cashTaskKey,
                                            event.getOpenId(), event.getAccessToken(), urlParams, withdrawListener
                                        )
                                    } else {
                                        Logger.d(
                                            TAG,
                                            "redPacket wx failed"
                                        )
                                        callback?.onResult(
                                            WithdrawResult.WITHDRAW_WX_AUTH_FAIL
                                        )
                                    }
                                }
                            }
                        })
                        //拉起授权
                        WxTokenRefresher.requestAuth(wxCallback)
                    } else {
                        Logger.d(
                            TAG, "goWithdrawByWechat no_params"
                        )
                        // The stats report for the missing app id is sent after the caller has
                        // been told.
                        callback?.onResult(WithdrawResult.WITHDRAW_WX_NO_PARAMS)
                        callback = null
                        WithdrawStats.reportAuthResult(enterFrom, false, "no_params")
                    }
                }
            }
        }
    }

    /**
     * 打开自带的提现页面
     */
    @JvmStatic
    fun openWithdrawPage(context: Context) {
        // Builds a page schema with the title bar and status bar hidden and encoding off.
        // SchemaRouter then opens the built-in withdraw page.
        val schemaModel: SchemaModel = SchemaModel.Builder()
            .setPageType(9)
            .setHideBar(true)
            .setHideStatusBar(true)
            .setNeedEncode(false)
            .build()
        SchemaRouter.getInstance().openSchema(context, schemaModel)
    }

    //支付宝提现
    @JvmStatic
    fun goWithdrawByAlipay(
        context: Activity,
        enterFrom: EnterFrom,
        cashAmount: Int,
        cashTaskKey: String,
        urlParams: Map<String, String>,
        callback: WithdrawCallback
    ) {
        Logger.d(
            TAG,
            "goWithdrawByAlipay"
        )

        // Only the withdraw listener reads and clears this. The install, API and auth-failure
        // branches below report through the callback parameter directly.
        var pendingCallback: WithdrawCallback? = callback

        // Both the local and the queried user info end in this listener, which reports the amount
        // on success.
        val withdrawListener: WithdrawRequestCallback = object : WithdrawRequestCallback {
            override fun onSuccess(recordId: String) {
                Logger.d(
                    TAG,
                    "goWithdrawByAlipay withdrawCallback onSuccess"
                )
                WithdrawStats.reportWithdrawResult(enterFrom, 0)
                pendingCallback?.onResult(
                    WithdrawResult.WITHDRAW_SUCCESS_DIALOG_ALIPAY.withAmount(
                        cashAmount
                    )
                )
                pendingCallback = null
            }

            override fun onFail(errCode: Int, errMsg: String) {
                Logger.d(
                    TAG,
                    "goWithdrawByAlipay withdrawCallback onFail $errCode, $errMsg"
                )
                WithdrawStats.reportWithdrawResult(enterFrom, errCode)
                pendingCallback?.onResult(WithdrawResult.WITHDRAW_FAIL_ALIPAY)
                pendingCallback = null
            }
        }

        // 优先使用本地保存的alipay授权信息
        val authStore: UserInfoStore = UserInfoStore.getInstance(context)
        // A usable entry holds exactly three values: user id, nickname and mobile, in that order.
        // Any other size, or a null or empty user id, falls through to the checks below.
        val authInfo: Array<String?>? = authStore.getAuthInfo()
        if (authInfo != null && authInfo.size == 3) {
            val userId: String? = authInfo.get(0)
            if (userId != null && !userId.isEmpty()) {
                val nickName: String? = authInfo.get(1)
                val mobile: String? = authInfo.get(2)
                Logger.d(
                    TAG,
                    "goWithdrawByAlipay: getAuthInfo,  userId = " + userId + ", nickName = " + nickName + "， mobile = " + mobile
                )
                // Returning here skips the install and API checks, so a locally stored user id
                // withdraws even when the Alipay app is absent.
                WithdrawRequester.withdrawByAlipay(cashAmount, cashTaskKey, userId, urlParams, withdrawListener)
                return
            }
        }

        // 没有本地授权信息时，判断支付宝是否安装、alipay api是否存在
        if (!AlipayHelper.isInstalled(context)) {
            Logger.d(
                TAG,
                "goWithdrawByAlipay: alipay not installed."
            )
            // No Alipay app and no stored auth: the attempt fails without any auth request.
            callback.onResult(WithdrawResult.WITHDRAW_FAIL_ALIPAY)
            return
        }
        if (!AlipayApi.isAvailable()) {
            Logger.d(
                TAG,
                "goWithdrawByAlipay: alipay api not exist."
            )
            callback.onResult(WithdrawResult.WITHDRAW_FAIL_ALIPAY)
            return
        }

        // Asks the server for the user's Alipay auth info. errCode 0 saves it and withdraws; any
        // other code starts the interactive Alipay auth.
        AlipayApi.queryAuthInfo(object : AuthCallback<AlipayUserInfo> {
            override fun onResult(userInfo: AlipayUserInfo?, errCode: Int, errMsg: String?) {
                if (errCode == 0) {
                    // Saving here lets the next withdrawal take the local-info path above and skip
                    // this query.
                    authStore.saveAuthInfo(
                        userInfo!!.userId, userInfo.nickName, userInfo.mobile, userInfo.timestamp
                    )
                    Logger.d(
                        TAG, "goWithdrawByAlipay: query auth info from server: userId = "
                                + userInfo.userId + ", nickName = " + userInfo.nickName + "， mobile = "
                                + userInfo.mobile + ",  timestamp = " + userInfo.timestamp
                    )
                    WithdrawRequester.withdrawByAlipay(
                        cashAmount, cashTaskKey, userInfo.userId, urlParams, withdrawListener
                    )
                } else {
                    Logger.d(
                        TAG,
                        "goWithdrawByAlipay: query auth info from server failed, request alipay auth. "
                    )
                    // 如果查询不到结果，拉起授权流程
                    queryAlipayAuth(object : AuthCallback<AlipayUserInfo> {
                        override fun onResult(userInfo: AlipayUserInfo?, errCode: Int, errMsg: String?) {
                            // Interactive auth must return both errCode 0 and non-null user info
                            // before the withdraw request is sent.
                            if (userInfo != null && errCode == 0) {
                                WithdrawRequester.withdrawByAlipay(
                                    cashAmount,
                                    cashTaskKey,
                                    userInfo.userId, urlParams, withdrawListener
                                )
                                Logger.d(
                                    TAG,
                                    "goWithdrawByAlipay: requestAlipayAuth success, withdraw by alipay"
                                )
                            } else {
                                callback.onResult(
                                    WithdrawResult.WITHDRAW_FAIL_ALIPAY
                                )
                                Logger.d(
                                    TAG,
                                    "goWithdrawByAlipay: requestAlipayAuth failed, callback invoked."
                                )
                            }
                        }
                    })
                }
            }
        })
    }

    /**
     * Chains three async steps: requestSign, then AlipayHelper.auth with the signed string, then
     * requestUserInfo with the returned auth bean. A non-zero errCode at any step ends the chain
     * with callback(null, errCode, errMsg). For example, if the auth step returns errCode 3, the
     * callback gets (null, 3, that errMsg) and requestUserInfo never runs.
     */
    @JvmStatic
    private fun requestAlipayAuth(callback: AuthCallback<AlipayUserInfo>) {
        AlipayApi.requestSign(object : AuthCallback<String> {
            override fun onResult(value: String?, errCode: Int, errMsg: String?) {
                Logger.d(
                    TAG,
                    "WithdrawManager:request alipay auth, request sign, value = " +
                            value + ", errCode = " + errCode + ", errMsg =" + errMsg
                )
                if (errCode == 0) {
                    // The signed string from the previous step is passed to the auth call
                    // unchanged.
                    AlipayHelper.auth(value, object : AuthCallback<AlipayAuthBean> {
                        override fun onResult(
                            authBean: AlipayAuthBean?,
                            errCode: Int,
                            errMsg: String?
                        ) {
                            Logger.d(
                                TAG, "WithdrawManager:requestAlipayAuth, errCode = "
                                        + errCode + ", errMsg = " + errMsg
                            )
                            if (errCode == 0) {
                                // Set once the auth step succeeds, before the user info is
                                // fetched, so it stays true even if requestUserInfo then fails.
                                setAuthSuccess(true)
                                Logger.d(
                                    TAG,
                                    "WithdrawManager: alipay authSuccess, AlipayAuthBean = " + authBean
                                )
                                AlipayApi.requestUserInfo(
                                    authBean!!,
                                    object : AuthCallback<AlipayUserInfo> {
                                        override fun onResult(
                                            userInfo: AlipayUserInfo?,
                                            errCode: Int,
                                            errMsg: String?
                                        ) {
                                            if (errCode == 0) {
                                                // The caller is told before the info is saved, so
                                                // work that the caller starts from here runs before
                                                // the store is updated.
                                                callback.onResult(userInfo, errCode, errMsg)
                                                // No context is passed into this method, so the
                                                // store is opened with the context from
                                                // ConfigManager.
                                                val context: Context = ConfigManager.getInstance().getAppContext()
                                                val authStore: UserInfoStore =
                                                    UserInfoStore.getInstance(context)
                                                // Stores the same four fields the server-query path
                                                // saves, so later withdrawals can use the stored
                                                // user id directly.
                                                authStore.saveAuthInfo(
                                                    userInfo!!.userId, userInfo.nickName, userInfo.mobile, userInfo.timestamp
                                                )
                                                Logger.d(
                                                    TAG,
                                                    "WithdrawManager: requestUserInfo success, userId = " + userInfo.userId
                                                )
                                            } else {
                                                callback.onResult(
                                                    null,
                                                    errCode,
                                                    errMsg
                                                )
                                                Logger.d(
                                                    TAG,
                                                    "WithdrawManager: requestUserInfo failed."
                                                )
                                            }
                                        }
                                    })
                            } else {
                                callback.onResult(null, errCode, errMsg)
                                Logger.d(
                                    TAG, "WithdrawManager: alipay auth failed, errCode = "
                                            + errCode + ", errMsg = " + errMsg
                                )
                            }
                        }
                    })
                } else {
                    callback.onResult(null, errCode, errMsg)
                    Logger.d(
                        TAG, "WithdrawManager: requestSign failed, errCode = " +
                                errCode + ", errMsg = " + errMsg
                    )
                }
            }
        })
    }

    /**
     * Public entry to the private auth chain; it adds nothing of its own.
     */
    @JvmStatic
    fun queryAlipayAuth(callback: AuthCallback<AlipayUserInfo>) {
        requestAlipayAuth(callback)
    }

    /**
     * Toast text for a failed WeChat auth, shown from wxCallback.onFailure only when showFailToast
     * is true.
     */
    const val WX_AUTH_FAIL_MSG = "微信授权失败"
}
