/*
 * Tests WithdrawManager's WeChat and Alipay withdraw flows with an amount of 350. Each test sets
 * up stub apps, stored tokens or server replies, then reads the results the callback collects, the
 * request bodies and the started intents. The flow runs in order: a login when the setting asks
 * for it, privacy consent for WeChat, then the app's auth and finally the take_cash request. The
 * results list is shared across a test's calls, so awaitResults and indices count from the test's
 * start.
 */
package com.bytedance.ug.sdk.luckycat.withdraw

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import com.bytedance.ug.luckycat_pangle_sdk.R
import com.bytedance.ug.sdk.luckycat.HostTest
import com.bytedance.ug.sdk.luckycat.impl.privacy.PrivacyDialogActivity
import com.bytedance.ug.sdk.luckycat.impl.wxauth.WXTokenData
import com.bytedance.ug.sdk.luckycat.stubs.AppStubs
import com.tt.ug.luckycat.game.AlipayUserInfo
import com.tt.ug.luckycat.game.AuthCallback
import com.tt.ug.luckycat.game.ConfigManager
import com.tt.ug.luckycat.game.SignInSettings
import com.tt.ug.luckycat.game.UserInfoStore
import com.tt.ug.luckycat.game.WithdrawManager
import com.tt.ug.luckycat.game.WithdrawManager.EnterFrom.RED_PACKET
import com.tt.ug.luckycat.game.WithdrawManager.WithdrawResult
import com.tt.ug.luckycat.game.WithdrawManager.WithdrawResult.*
import com.tt.ug.luckycat.game.WxTokenStore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class WithdrawFlowTest : HostTest() {

    /**
     * Every WithdrawResult in arrival order; tests assert the whole list or index into it.
     */
    private val results = mutableListOf<WithdrawResult>()
    private val callback = object : WithdrawManager.WithdrawCallback {
        override fun onResult(result: WithdrawResult) {
            results.add(result)
        }
    }
    /**
     * Keeps the controller, not just the activity, so tests can pause, resume or destroy it.
     */
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup() }
    private val takeCash = "/luckycat/open/v1/wallet/take_cash"
    private val wxToken = "/luckycat/open/v1/wx/token"

    /**
     * Leaves the channel to goWithdraw, which picks it from the task key.
     */
    private fun withdraw(taskKey: String) =
        WithdrawManager.goWithdraw(activity.get(), RED_PACKET, 350, taskKey, false, emptyMap(), callback)

    /**
     * toast decides whether a server error is shown to the user, as
     * withdrawErrorFailsWithToastWhenAsked checks.
     */
    private fun withdrawByWechat(toast: Boolean = true) =
        WithdrawManager.goWithdrawByWechat(activity.get(), RED_PACKET, 350, "take_cash_wx", false, emptyMap(), callback, toast)

    private fun withdrawByAlipay() =
        WithdrawManager.goWithdrawByAlipay(activity.get(), RED_PACKET, 350, "take_cash_alipay", emptyMap(), callback)

    /** Closes the privacy dialog the library started: through its agree icon, or a tap outside. */
    private fun closePrivacy(agree: Boolean) {
        // Builds the privacy activity from the next started intent; a click on root_view stands
        // for a tap outside the card, and destroy lets the dialog report its answer.
        val dialog = Robolectric.buildActivity(PrivacyDialogActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        dialog.get().findViewById<View>(if (agree) R.id.iv_agree else R.id.root_view).performClick()
        dialog.pause().stop().destroy()
    }

    /**
     * Parses a clone of each body, so recorded requests can be read again on later calls.
     */
    private fun bodies(path: String) = server.requestsTo(path).map { JSONObject(it.body.clone().readUtf8()) }

    /**
     * Uses >= so that a later extra result cannot leave the wait hanging.
     */
    private fun awaitResults(count: Int) = waitUntil("$count results") { results.size >= count }

    @Test
    fun wechatWithdrawAfterLoginConsentAndAuth() {
        AppStubs.install(app, AppStubs.WECHAT)
        withdraw("take_cash_wx_new_user")
        // The host's login comes first; the privacy dialog is only started after it.
        waitUntil("login") { host.loggedIn }
        closePrivacy(agree = true)
        // Agreeing launches the WeChat app for auth.
        assertEquals(AppStubs.WECHAT, shadowOf(app).nextStartedActivity.component!!.packageName)

        // The auth code goes into the token request, and the tokens in that reply go into the
        // take_cash body.
        AppStubs.answerWeChatAuth(app, "code_1")
        awaitResults(1)
        assertEquals(listOf(WITHDRAW_SUCCESS_DIALOG_WX), results)
        assertEquals(350, results[0].getAmount())
        assertEquals("code_1", bodies(wxToken).single().getString("code"))
        val body = bodies(takeCash).single()
        assertEquals("wx_open_1 wx_access_1 take_cash_wx_new_user 350",
            listOf("open_id", "access_token", "task_key", "cash_amount").joinToString(" ") { body.getString(it) })
        assertEquals("wx_refresh_1", WxTokenStore.getInstance(app).getRefreshToken())
        // The access token must not appear in the toast text.
        assertFalse(ShadowToast.getTextOfLatestToast().contains("wx_access_1"))
    }

    @Test
    fun loginSettingAndChannelFromTaskKey() {
        // A refused login ends the flow with CANCEL_NOT_LOGIN before any activity starts.
        host.loginSucceeds = false
        withdraw("take_cash_wx")
        awaitResults(1)
        assertEquals(listOf(WITHDRAW_CANCEL_NOT_LOGIN), results)
        assertNull(shadowOf(app).nextStartedActivity)

        // without the setting no login is asked; WeChat asks consent, and a refusal ends the flow
        SignInSettings.update(withdrawNeedsLogin = false)
        AppStubs.install(app, AppStubs.WECHAT)
        withdraw("take_cash_wx")
        closePrivacy(agree = false)
        assertEquals(listOf(WITHDRAW_CANCEL_NOT_LOGIN, WITHDRAW_WX_AUTH_DISAGREE), results)
        assertNull(shadowOf(app).nextStartedActivity)

        // an Alipay key asks no consent
        withdraw("take_cash_alipay_new_user")
        // No consent dialog or app is started for the Alipay key; the flow ends with FAIL_ALIPAY.
        assertNull(shadowOf(app).nextStartedActivity)
        awaitResults(3)
        assertEquals(WITHDRAW_FAIL_ALIPAY, results[2])
        // Only the first withdraw asked the host to log in.
        assertEquals(1, host.loginCalls)
    }

    @Test
    fun wechatTokenOrder() {
        val store = WxTokenStore.getInstance(app)
        withdrawByWechat()
        // Without WeChat installed the flow ends at once with NO_INSTALL.
        assertEquals(listOf(WITHDRAW_WX_NO_INSTALL), results)
        AppStubs.install(app, AppStubs.WECHAT)

        // a stored token still valid is used as it is
        store.save(WXTokenData("o1", "a1", "r1", 7200))
        withdrawByWechat()
        awaitResults(2)
        assertEquals("a1", bodies(takeCash)[0].getString("access_token"))
        // A valid token needs no token request.
        assertEquals(0, server.requestsTo(wxToken).size)

        // an expired one is renewed with its refresh token
        store.save(WXTokenData("o1", "a1", "r1", 0))
        withdrawByWechat()
        awaitResults(3)
        // The refresh sends grant_type refresh_token with the stored r1.
        assertEquals("refresh_token r1", bodies(wxToken).single().let { it.getString("grant_type") + " " + it.getString("refresh_token") })
        assertEquals("wx_access_1", bodies(takeCash)[1].getString("access_token"))
        assertEquals(listOf(WITHDRAW_SUCCESS_DIALOG_WX, WITHDRAW_SUCCESS_DIALOG_WX), results.drop(1))

        // a refresh without an answer keeps its token; one the server refuses drops it, and the
        // next withdraw asks WeChat's login
        store.save(WXTokenData("o1", "a1", "r1", 0))
        // An empty body stands for a refresh that gets no answer.
        server.answer(wxToken, "")
        withdrawByWechat()
        awaitResults(4)
        // The refresh token is kept after the empty reply.
        assertEquals("r1", store.getRefreshToken())
        server.answer(wxToken, """{"err_no": 10008, "err_tips": "refresh token expired"}""")
        withdrawByWechat()
        awaitResults(5)
        // Both refresh failures report AUTH_FAIL and launch nothing.
        assertEquals(listOf(WITHDRAW_WX_AUTH_FAIL, WITHDRAW_WX_AUTH_FAIL), results.drop(3))
        assertNull(shadowOf(app).nextStartedActivity)
        withdrawByWechat()
        // With the token dropped, the third call goes to WeChat's own login.
        assertEquals(AppStubs.WECHAT, shadowOf(app).nextStartedActivity.component!!.packageName)

        // without an app id neither refresh nor auth can run
        store.save(WXTokenData("o1", "a1", "r1", 0))
        // Reinitialises ConfigManager with null as its last argument, the app id the comment above
        // mentions.
        ConfigManager.getInstance().init(app, server.apiHost, host, host, null)
        withdrawByWechat()
        // Checked with no wait, so this NO_PARAMS result is reported before goWithdrawByWechat
        // returns, as the sixth result.
        assertEquals(WITHDRAW_WX_NO_PARAMS, results[5])
    }

    @Test
    fun wechatAuthDeniedOrUnansweredReportsOnce() {
        AppStubs.install(app, AppStubs.WECHAT)
        withdrawByWechat()
        // A null code is a denied auth; pausing and resuming returns to the activity, and 3 idle
        // seconds let the wait expire.
        AppStubs.answerWeChatAuth(app, null)
        activity.pause().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(listOf(WITHDRAW_WX_AUTH_FAIL), results)

        withdrawByWechat()
        activity.pause().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // an answer after the timeout withdraws nothing
        AppStubs.answerWeChatAuth(app, "late")
        waitUntil("late token") { WxTokenStore.getInstance(app).getAccessToken() != null }
        // The second, unanswered attempt reports TIMEOUT, once.
        assertEquals(listOf(WITHDRAW_WX_AUTH_FAIL, WITHDRAW_TIMEOUT), results)
        assertEquals(0, server.requestsTo(takeCash).size)
    }

    @Test
    fun withdrawErrorFailsWithToastWhenAsked() {
        AppStubs.install(app, AppStubs.WECHAT)
        WxTokenStore.getInstance(app).save(WXTokenData("o1", "a1", "r1", 7200))
        // Every take_cash request in this test gets this error.
        server.answer(takeCash, """{"err_no": 10001, "err_tips": "余额不足"}""")
        withdrawByWechat(toast = false)
        awaitResults(1)
        // With toast false the error shows no toast.
        assertNull(ShadowToast.getLatestToast())
        withdrawByWechat()
        awaitResults(2)
        // With the toast on, the server's err_tips is shown.
        assertEquals("余额不足", ShadowToast.getTextOfLatestToast())
        // A stored user id lets the Alipay withdraw reach take_cash, which fails with the same
        // error.
        UserInfoStore.getInstance(app).saveAuthInfo("2088x", null, null, 1L)
        withdrawByAlipay()
        awaitResults(3)
        assertEquals(listOf(WITHDRAW_FAIL_WX, WITHDRAW_FAIL_WX, WITHDRAW_FAIL_ALIPAY), results)
    }

    @Test
    fun alipayWithdrawStoresTheServersAccount() {
        // Being logged in already skips the login step.
        host.loggedIn = true
        AppStubs.install(app, AppStubs.ALIPAY)
        withdraw("take_cash_alipay_new_user")
        awaitResults(1)
        assertEquals(listOf(WITHDRAW_SUCCESS_DIALOG_ALIPAY), results)
        assertEquals(350, results[0].getAmount())
        assertEquals("2088000000000001", bodies(takeCash).single().getString("user_id"))
        // The first element of the stored auth info is the server's user id.
        assertEquals("2088000000000001", UserInfoStore.getInstance(app).getAuthInfo()!![0])
    }

    @Test
    fun alipayStoredAccountNeedsAUserId() {
        // Alipay is not installed: only a stored account with a user id can withdraw
        val store = UserInfoStore.getInstance(app)
        // A stored account with an empty user id cannot withdraw.
        store.saveAuthInfo("", "小明", "138", 1L)
        withdrawByAlipay()
        store.saveAuthInfo("2088x", null, null, 1L)
        withdrawByAlipay()
        awaitResults(2)
        assertEquals(listOf(WITHDRAW_FAIL_ALIPAY, WITHDRAW_SUCCESS_DIALOG_ALIPAY), results)
        assertEquals("2088x", bodies(takeCash).single().getString("user_id"))
        // The stored account is used without asking the server for auth info.
        assertEquals(0, server.requestsTo("/luckycat/open/v1/alipay/auth_info").size)
    }

    @Test
    fun alipayAuthFailuresReachTheCaller() {
        AppStubs.install(app, AppStubs.ALIPAY)
        // Destroying the only activity leaves none on top.
        activity.pause().stop().destroy()  // no activity on top for the Alipay SDK
        val codes = mutableListOf<Int>()
        val authCallback = object : AuthCallback<AlipayUserInfo> {
            override fun onResult(value: AlipayUserInfo?, errCode: Int, errMsg: String?) {
                codes.add(errCode)
            }
        }
        WithdrawManager.queryAlipayAuth(authCallback)
        waitUntil("no activity") { codes.size == 1 }
        server.answer("/luckycat/open/v1/alipay/sign", """{"err_no": 0, "data": {"sign": ""}}""")
        WithdrawManager.queryAlipayAuth(authCallback)
        waitUntil("empty sign") { codes.size == 2 }
        server.answer("/luckycat/open/v1/alipay/sign", """{"err_no": 10003, "err_tips": "busy"}""")
        WithdrawManager.queryAlipayAuth(authCallback)
        waitUntil("sign error") { codes.size == 3 }
        // No activity gives -2 and an empty sign gives -1; a server error passes its own err_no
        // on.
        assertEquals(listOf(-2, -1, 10003), codes)

        // a withdraw without the server's account goes on to a new auth, whose failure fails it
        server.answer("/luckycat/open/v1/alipay/auth_info", """{"err_no": 10002, "err_tips": "none"}""")
        withdrawByAlipay()
        awaitResults(1)
        assertEquals(listOf(WITHDRAW_FAIL_ALIPAY), results)
        // The three queries above made three sign requests, and the withdraw made the fourth.
        assertEquals(4, server.requestsTo("/luckycat/open/v1/alipay/sign").size)
    }

    @Test
    fun withdrawPageOpensInTheHostsPage() {
        val page = ComponentName(app, "host.LuckyCatPageActivity")
        // Registers a host activity for the luckycat scheme so the started intent can resolve to
        // it.
        shadowOf(app.packageManager).addActivityIfNotPresent(page)
        shadowOf(app.packageManager).addIntentFilterForActivity(page,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("luckycat") })
        WithdrawManager.openWithdrawPage(app)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("luckycat://page?page_type=9&hide_bar=1&hide_status_bar=1", intent.dataString)
        // The intent resolves to the registered host activity.
        assertEquals(page.className, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
    }
}
