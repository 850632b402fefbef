/*
 * Tests the red-packet done request and the dialogs it leads to. requestDone turns RedDoneApi's
 * callback into a value, and showDone starts RedPacketDoneDialogActivity with that result. Tests
 * then click the dialog's button to drive ad playback, the privacy consent and the take_cash
 * requests. Server answers are set per path before a call. The done result's take_cash_list
 * supplies a main and a backup withdraw task, and WithDrawResultDialogActivity shows the withdraw
 * outcome.
 */
package com.bytedance.ug.sdk.luckycat.red

import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bytedance.ug.luckycat_pangle_sdk.R
import com.bytedance.ug.sdk.luckycat.HostTest
import com.bytedance.ug.sdk.luckycat.impl.privacy.PrivacyDialogActivity
import com.bytedance.ug.sdk.luckycat.impl.red.view.RedPacketDoneDialogActivity
import com.bytedance.ug.sdk.luckycat.impl.withdraw.view.WithDrawResultDialogActivity
import com.tt.ug.luckycat.game.DoneCallback
import com.tt.ug.luckycat.game.RedDoneApi
import com.tt.ug.luckycat.game.RedDoneResult
import com.tt.ug.luckycat.game.UserInfoStore
import com.tt.ug.luckycat.game.WithdrawRequester
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

class RedDoneTest : HostTest() {

    private val donePath = "/luckycat/open/v1/task/done/redpack_popup"

    /** The done request's outcome: the result, or the failure's code and message. */
    private fun requestDone(answer: String? = null): Any {
        // A set answer stays on the path until it is replaced, and null keeps the current one.
        answer?.let { server.answer(donePath, it) }
        var outcome: Any? = null
        RedDoneApi.requestDone(mutableMapOf(), object : DoneCallback<RedDoneResult> {
            override fun onSuccess(model: RedDoneResult) {
                outcome = model
            }

            override fun onFailed(errCode: Int, errMsg: String?) {
                // A failure is kept as a pair, so tests compare it with values such as 90002 to
                // null.
                outcome = errCode to errMsg
            }
        })
        waitUntil("done answer") { outcome != null }
        return outcome!!
    }

    private fun showDone(answer: String? = null): RedPacketDoneDialogActivity {
        RedPacketDoneDialogActivity.start(app, requestDone(answer) as RedDoneResult)
        return launchStarted()
    }

    /**
     * cash is spliced in raw right after is_ad, so it must end with a comma to keep the JSON
     * valid, as watchVideoWithoutSlot does.
     */
    private fun adAnswer(isAd: Boolean = true, taskKey: String = "excitation_ad_redpack", rit: Int = 9001, amount: Int = 666, cash: String = "") =
        """{"err_no": 0, "err_tips": "", "data": {"reward_no": 0, "reward_type": "cash", "reward_amount": 30, "is_ad": $isAd,$cash
           "ad": {"amount": $amount, "rit": $rit, "ad_task_key": "$taskKey", "display_btn": "", "display_tag": ""}}}"""

    @Test
    fun doneAnswerRules() {
        // Empty answers, answers without err_tips or data, and non-JSON answers all fail with
        // 90002 and a null message. A nonzero err_no passes on the server's code and tips.
        server.answer(donePath, "")
        assertEquals(90002 to null, requestDone())
        assertEquals(90002 to null, requestDone("""{"err_no": 0}"""))
        assertEquals(90002 to null, requestDone("""{"err_no": 0, "err_tips": ""}"""))
        assertEquals(90002 to null, requestDone("<html>502 Bad Gateway</html>"))
        assertEquals(10001 to "already received", requestDone("""{"err_no": 10001, "err_tips": "already received"}"""))

        val full = requestDone(File("stubs/sample-server$donePath.json").readText()) as RedDoneResult
        assertEquals("立即提现到微信", full.buttonText)
        assertEquals("", full.tagText)
        assertEquals(listOf("take_cash_wx_new_user", "take_cash_alipay_new_user"), listOf(full.mainType, full.backupKey))

        // The main task comes from the first list entry and the backup only from the second. Here
        // the second entry is a string, so the backup stays empty with amount 0 and the third
        // entry is never used.
        val third = requestDone(
            """{"err_no": 0, "err_tips": "", "data": {"ad": {"display_btn": "看视频", "display_tag": "翻倍"}, "take_cash_list": [
               {"task_key": "a", "cash_amount": 1}, "x", {"task_key": "c", "cash_amount": 3}]}}"""
        ) as RedDoneResult
        assertEquals(listOf("a", 1, "", 0), listOf(third.mainType, third.mainAmount, third.backupKey, third.backupAmount))
        assertEquals("看视频" to "翻倍", third.buttonText to third.tagText)
        // Without take_cash_type, cashType defaults to 1, and without an ad slot takeCashRit is 0.
        assertEquals(listOf(1, 0), listOf(third.cashType, third.takeCashRit))

        // An empty data object still gives amount 100, with no ad slot and no task key.
        val noAd = requestDone("""{"err_no": 0, "err_tips": "", "data": {}}""") as RedDoneResult
        assertEquals(listOf(100, 0, ""), listOf(noAd.amount, noAd.adRit, noAd.taskKey))
    }

    @Test
    fun adButtonPlaysVideoAndVerifiesOnce() {
        // a watch-video take-cash result without its ad slot offers the same reward ad
        val watchVideoWithoutSlot = """ "take_cash_type": 3, "take_cash_list": [{"task_key": "take_cash_wx_a", "cash_amount": 30}],"""
        // The same activity class runs in both rounds, so the preloaded and shown lists grow by
        // one each round and verify[i] is the request the new round sent.
        for ((i, answer) in listOf(adAnswer(), adAnswer(cash = watchVideoWithoutSlot)).withIndex()) {
            val done = showDone(answer)
            assertEquals(List(i + 1) { "9001" }, host.preloaded)
            val button = done.findViewById<TextView>(R.id.pangrowth_dialog_redpacket_done_btn)
            assertEquals("看视频再领最高666金币", button.text.toString())
            button.performClick()
            assertTrue(done.isFinishing)
            assertEquals(List(i + 1) { "9001" }, host.shown)
            // The sleep and idle after the first verify request show that a single click sends no
            // second one.
            waitUntil("verify") { server.requestsTo("/luckycat/open/v1/task/done/excitation_ad").size > i }
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
            val verify = server.requestsTo("/luckycat/open/v1/task/done/excitation_ad")
            assertEquals(i + 1, verify.size)
            assertEquals("excitation_ad_redpack", JSONObject(verify[i].body.readUtf8()).getString("task_key"))
        }
    }

    @Test
    fun okButtonUnlessAllFourAdConditionsHold() {
        // Each answer breaks exactly one of is_ad, the ad task key, the slot or the amount. Any
        // one of these gives the plain OK button, no preload, and an end event on click.
        listOf(adAnswer(isAd = false), adAnswer(taskKey = ""), adAnswer(rit = 0), adAnswer(amount = 0)).forEach {
            val done = showDone(it)
            val button = done.findViewById<TextView>(R.id.pangrowth_dialog_redpacket_done_btn)
            assertEquals("好的", button.text.toString())
            button.performClick()
            assertTrue(done.isFinishing)
        }
        assertTrue(host.preloaded.isEmpty())
        assertEquals(4, events().count { it == "luckycat_red_packet_end" })
    }

    /**
     * Requires a logged-in host. The done button starts the privacy dialog, which is built from
     * the started intent, agreed to and destroyed.
     */
    private fun clickWithdrawAndAgree() {
        host.loggedIn = true
        showDone().findViewById<TextView>(R.id.pangrowth_dialog_redpacket_done_btn).performClick()
        val privacy = Robolectric.buildActivity(PrivacyDialogActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        privacy.get().findViewById<ImageView>(R.id.iv_agree).performClick()
        privacy.destroy()
    }

    @Test
    fun withdrawFallsBackToAlipayThenToWithdrawPage() {
        // With Alipay info saved, the first take_cash request uses the Alipay backup key, not the
        // sample's WeChat main key. The result dialog shows 3.5 for the sample amount.
        UserInfoStore.getInstance(app).saveAuthInfo("2088000000000001", "小明", null, 1L)
        clickWithdrawAndAgree()
        waitUntil("alipay withdraw") { shadowOf(app).peekNextStartedActivity() != null }
        val result = launchStarted<WithDrawResultDialogActivity>()
        assertEquals("3.5", result.findViewById<TextView>(R.id.pangrowth_dialog_withdraw_money_text).text.toString())
        val body = JSONObject(server.requestsTo("/luckycat/open/v1/wallet/take_cash")[0].body.readUtf8())
        assertEquals("take_cash_alipay_new_user", body.getString("task_key"))

        // A failed take_cash opens the withdraw page through its luckycat deep link instead of a
        // result dialog.
        server.answer("/luckycat/open/v1/wallet/take_cash", """{"err_no": 20001, "err_tips": "limit"}""")
        clickWithdrawAndAgree()
        waitUntil("withdraw page") { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("luckycat://page?page_type=9&hide_bar=1&hide_status_bar=1", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun alipayMainFallsBackToWechatAfterOneConsent() {
        // After a single agree, the next started activity is the withdraw page, so no second
        // consent dialog opened in between.
        host.loggedIn = true
        val done = showDone(
            """{"err_no": 0, "err_tips": "", "data": {"reward_no": 0, "reward_type": "cash", "reward_amount": 30, "take_cash_list": [
               {"task_key": "take_cash_alipay_a", "cash_amount": 30}, {"task_key": "take_cash_wx_b", "cash_amount": 30}]}}"""
        )
        done.findViewById<TextView>(R.id.pangrowth_dialog_redpacket_done_btn).performClick()
        val privacy = Robolectric.buildActivity(PrivacyDialogActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        privacy.get().findViewById<ImageView>(R.id.iv_agree).performClick()
        privacy.destroy()
        waitUntil("withdraw page") { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("luckycat://page?page_type=9&hide_bar=1&hide_status_bar=1", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun withdrawResultDialog() {
        // The amount is in hundredths, so 30 shows 0.3. The channel and hint texts follow the
        // withdraw type.
        WithDrawResultDialogActivity.start(app, 30, WithdrawRequester.WithdrawType.ALIPAY)
        val dialog = launchStarted<WithDrawResultDialogActivity>()
        assertEquals("0.3", dialog.findViewById<TextView>(R.id.pangrowth_dialog_withdraw_money_text).text.toString())
        assertEquals("已提现至支付宝", dialog.findViewById<TextView>(R.id.withdraw_channel_hint).text.toString())
        assertEquals("请在支付宝账单中查看", dialog.findViewById<TextView>(R.id.withdraw_pay_hint).text.toString())
        assertTrue(!dialog.isFinishing)
        // The dialog finishes on its own after 3000 ms of main-looper time, with the third step
        // fully shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        assertTrue(dialog.isFinishing)
        assertEquals(1f, dialog.findViewById<View>(R.id.pangrowth_dialog_withdraw_step_3).alpha)

        // closed before the auto-close, the flow ends once
        WithDrawResultDialogActivity.start(app, 30, WithdrawRequester.WithdrawType.WX)
        launchStarted<WithDrawResultDialogActivity>().findViewById<View>(R.id.pangrowth_dialog_redpacket_done_close).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        // Two end events: one from the auto-close above and one from this manual close. The timer
        // adds none after the close.
        assertEquals(2, events().count { it == "luckycat_red_packet_end" })

        WithDrawResultDialogActivity.start(app, 0, WithdrawRequester.WithdrawType.WX)
        // A zero amount finishes the dialog as soon as it is launched.
        assertTrue(launchStarted<WithDrawResultDialogActivity>().isFinishing)
    }
}
