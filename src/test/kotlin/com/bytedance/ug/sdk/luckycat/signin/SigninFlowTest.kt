/*
 * Drives the sign-in flow under Robolectric. Each test starts a sign-in entry point, lets the test
 * server answer and waits for a callback. It then checks the dialog left on screen, the requests
 * the server recorded and the host's ad calls. The private helpers turn these async callbacks into
 * plain return values: signin keeps the view or fail code, and status and fetch block until their
 * callback sets a value. Dialog texts are read by view id, and bodies reparses every verify
 * request so tests can count and inspect the reward reports.
 */
package com.bytedance.ug.sdk.luckycat.signin

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.bytedance.ug.luckycat_pangle_sdk.R
import com.bytedance.ug.sdk.luckycat.HostTest
import com.bytedance.ug.sdk.luckycat.api.callback.IGoRewardCallback
import com.bytedance.ug.sdk.luckycat.api.callback.RewardData
import com.bytedance.ug.sdk.luckycat.api.view.IExposeView
import com.bytedance.ug.sdk.luckycat.impl.signin.SigninProgressView
import com.tt.ug.luckycat.game.DayReward
import com.tt.ug.luckycat.game.RadicalSigninDialog
import com.tt.ug.luckycat.game.RewardCallback
import com.tt.ug.luckycat.game.SignInDetailFetcher
import com.tt.ug.luckycat.game.SignInManager
import com.tt.ug.luckycat.game.SigninDoneDialog
import com.tt.ug.luckycat.game.SigninHelper
import com.tt.ug.luckycat.game.SigninModel
import com.tt.ug.luckycat.game.SigninStatusCache
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

class SigninFlowTest : HostTest() {

    /**
     * Built lazily, so only tests that show a dialog create an activity; setup() takes it through
     * create, start and resume before use.
     */
    private val act by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }
    private val sign = "/luckycat/open/v1/task/done/sign_in"
    private val detail = "/luckycat/open/v1/task/sign_in_detail"
    private val status = "/luckycat/open/v1/task/sign_in/status"
    private val verify = "/luckycat/open/v1/task/done/excitation_ad"
    /**
     * A schema with is_ad, a nonzero rit and a task key; tests append or drop parameters from it
     * to choose between the radical and the plain path.
     */
    private val adSchema = "sslocal://signin?from=task&is_ad=0&rit=55&ad_task_key=k1"

    /**
     * Keeps whichever callback fired; either field turning non-null ends signin's wait, and tests
     * tell success from failure by which one is set.
     */
    private class Result : IGoRewardCallback {
        var view: IExposeView? = null
        var code: Int? = null
        override fun onSuccess(data: JSONObject?, view: IExposeView?) { this.view = view }
        override fun onFail(code: Int, msg: String?) { this.code = code }
    }

    /**
     * With wait false the caller works on latest() itself, as the radical dialog only answers
     * after a click.
     */
    private fun signin(schema: String, wait: Boolean = true) = Result().also { r ->
        SigninHelper.signinDonePre(act, schema, r)
        if (wait) waitUntil("sign-in result") { r.view != null || r.code != null }
    }

    /**
     * Blocks until checkSigninStatus answers; the !! holds because the wait only ends once got is
     * set.
     */
    private fun status(): Pair<Boolean, String> {
        var got: Pair<Boolean, String>? = null
        SigninHelper.checkSigninStatus { has, suffix -> got = has to suffix }
        waitUntil("status") { got != null }
        return got!!
    }

    /**
     * Returns the SigninModel on success or the Int code on failure, so callers cast or compare
     * the result to learn which callback ran.
     */
    private fun fetch(start: (RewardCallback) -> Unit): Any {
        var out: Any? = null
        start(object : RewardCallback {
            override fun onSuccess(model: SigninModel) { out = model }
            override fun onFail(code: Int, msg: String?) { out = code }
        })
        waitUntil("answer") { out != null }
        return out!!
    }

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Dialog.click(id: Int) = findViewById<View>(id).performClick()
    private fun latest() = ShadowDialog.getLatestDialog()
    /**
     * Reads a clone of each okio body, so the recorded buffer stays unread and later calls can
     * parse the same requests again in order.
     */
    private fun bodies() = server.requestsTo(verify).map { JSONObject(it.body.clone().readUtf8()) }
    /**
     * Returns the day labels of one row's children in layout order.
     */
    private fun rowDays(v: View, row: Int) = v.findViewById<LinearLayout>(row).let { ll ->
        (0 until ll.childCount).map { (ll.getChildAt(it).findViewById<TextView>(R.id.pangrowth_luckycat_signin_day_item_tv_day)).text.toString() }
    }

    @Test
    fun checkSigninStatus() {
        // With the server's default status reply the flag is true and the suffix carries the ad
        // values, rit 9101 among them.
        val (hasNew, suffix) = status()
        assertTrue(hasNew)
        assertTrue(suffix, suffix.startsWith("&is_sign_in_completed=false&is_ad=0&amount=666&ad_task_key=excitation_ad_sign_in&rit=9101"))
        assertEquals(1, server.requestsTo(status).size)
        // The status cache keeps the raw reply, so the ad rit can be read back from its JSON.
        assertEquals(9101, SigninStatusCache.getInstance().status!!.getJSONObject("sign_detail").getJSONObject("ad").getInt("rit"))

        // A completed reply gives false and a suffix holding only the completed flag; an error
        // reply gives false and an empty suffix.
        server.answer(status, """{"err_no":0,"err_tips":"","data":{"is_sign_in_completed":true,"sign_detail":{"is_ad":false}}}""")
        assertEquals(false to "&is_sign_in_completed=true", status())
        server.answer(status, """{"err_no":4001,"err_tips":"busy"}""")
        assertEquals(false to "", status())
    }

    @Test
    fun statusSuffixIsReadBackIntoTheRadicalDialog() {
        // The values hold & and #, so the test checks that they survive being written into the
        // schema suffix and parsed back.
        server.answer(status, """{"err_no":0,"err_tips":"","data":{"is_sign_in_completed":false,"sign_detail":{"is_ad":true,"ad":{"amount":888,"rit":77,
            "ad_task_key":"k&1","display_btn":"看视频+1元","display_top":"签到&领现金","display_middle":"100%可得 #2","reward_type":"rmb","display_bottom":"直接签到?"}}}}""")
        // The suffix from status() is appended to a bare schema, so every value the dialog shows
        // arrives only through that query string.
        signin("sslocal://signin?from=task" + status().second, wait = false)
        val d = latest() as RadicalSigninDialog
        assertEquals(listOf("签到&领现金", "100%可得 #2", "看视频+1元", "888", "现金", "直接签到?"),
            listOf(R.id.title_top, R.id.title_middle, R.id.title_btn, R.id.tv_max, R.id.tv_gold, R.id.tittle_msg).map { d.text(it) })
        d.click(R.id.fl_video_btn)
        // host.shown records the rits of shown ads; 77 comes from the status reply.
        assertEquals(listOf("77"), host.shown)
        waitUntil("verify") { bodies().isNotEmpty() }
        assertEquals("k&1", bodies()[0].getString("task_key"))
        // A decimal amount in the schema is shown exactly as written.
        signin("$adSchema&amount=1.5", wait = false)
        assertEquals("1.5", latest().text(R.id.tv_max))
    }

    @Test
    fun plainSigninShowsDoneDialog() {
        // A schema with no ad values ends in the done dialog, passed to onSuccess as the view.
        val r = signin("sslocal://signin?from=task")
        val d = r.view as SigninDoneDialog
        assertTrue(d === latest() && d.isShowing)
        assertEquals("POST", server.requestsTo(sign).single().method)
        val ids = listOf(R.id.pangrowth_tv_dialog_signin_done_title, R.id.pangrowth_tv_dialog_signin_done_subtitle,
            R.id.pangrowth_tv_dialog_signin_done_btn, R.id.pangrowth_tv_dialog_signin_done_tag)
        // The 666 in the button and tag text and the preloaded 9101 rit come from the server's
        // default sign reply.
        assertEquals(listOf("签到成功 +100金币", "已连续签到3天", "看视频再领最高666金币", "最高666"), ids.map { d.text(it) })
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.pangrowth_tv_dialog_signin_done_tag).visibility)
        val pv = d.findViewById<View>(R.id.pangrowth_tv_dialog_signin_done_pb)
        // The first row reads day 1, day 2 and then today's label, so today is the third day,
        // matching the three-day streak in the subtitle.
        assertEquals(listOf("1天", "2天", "今日已签"), rowDays(pv, R.id.pangrowth_luckycat_signin_ll_1))
        assertEquals(listOf("9101"), host.preloaded)
        assertTrue(events().containsAll(listOf("task_done_request", "do_task_done", "done_dialog_show")))
    }

    @Test
    fun signinAndDetailAnswers() {
        // Both endpoints answer into the same RewardCallback, so the same replies are run through
        // each.
        val starts = listOf<Pair<String, (RewardCallback) -> Unit>>(sign to { SignInManager.signIn(it) }, detail to { SignInDetailFetcher.fetchDetail(it) })
        for ((path, start) in starts) {
            // A nonzero err_no that comes with data still parses as success: the model keeps 10012
            // as its status and reads 2 continuous days, with amount 100, rit 0 and an empty key.
            server.answer(path, """{"err_no":10012,"err_tips":"","data":{"today_day":2,"sign_in_detail":{"today_day":2}}}""")
            val m = fetch(start) as SigninModel
            assertEquals(path, listOf(10012, 2, 100, 0, ""), listOf(m.status, m.getContinuousDays(), m.getAmount(), m.getAdRit(), m.getTaskKey()))
            // An error with tips passes its err_no on as the fail code; a zero err_no without
            // data, an empty body and a non-JSON page all fail with -100.
            for ((answer, code) in listOf("""{"err_no":4001,"err_tips":"busy"}""" to 4001, """{"err_no":0}""" to -100,
                    """{"err_no":0,"err_tips":""}""" to -100, "" to -100, "<html>502</html>" to -100)) {
                server.answer(path, answer)
                assertEquals(path + answer, code, fetch(start))
            }
        }
        // A failing sign request makes signin report the server's code through onFail.
        server.answer(sign, """{"err_no":4001,"err_tips":"busy"}""")
        assertEquals(4001, signin("sslocal://signin?from=task").code)
        assertTrue(events().contains("do_task_fail"))
    }

    @Test
    fun doneDialogVideoVerifiesEachRewardOnce() {
        // With adPlaysItself false the host keeps the ad callback, so the test fires the reward
        // events by hand.
        host.adPlaysItself = false
        val d = signin("sslocal://signin?from=task").view as SigninDoneDialog
        d.click(R.id.pangrowth_tv_dialog_signin_done_btn)
        assertFalse(d.isShowing)
        assertEquals(listOf("9101"), host.shown)
        val ad = host.adCallback as SigninDoneDialog.RewardVideoCallback
        // Only the first value-2 reward and the first value-2 reward with the again flag send a
        // verify request; the 7 and every repeat add none, as the two bodies below show.
        ad.onRewardSuccess(RewardData(7))
        ad.onRewardSuccess(RewardData(2))
        waitUntil("reward") { ad.rewardGranted }
        ad.onRewardSuccess(RewardData(2))
        ad.onRewardSuccess(RewardData(2, true))
        waitUntil("reward again") { ad.againRewarded }
        ad.onRewardSuccess(RewardData(2, true))
        ad.onRewardSuccess(RewardData(2))
        // Gives any ignored repeat time to send a request, so the count of two bodies is
        // meaningful.
        Thread.sleep(300)
        assertEquals(listOf(false, true), bodies().map { it.getBoolean("is_award_again") })
        assertEquals(listOf("excitation_ad_sign_in", 666, "9101"), bodies()[0].let { listOf(it["task_key"], it["amount"], it["ad_rit"]) })
        // A failed ad shows the retry toast.
        ad.onRewardFail(1, "no fill", 1)
        assertEquals("播放失败，请稍后重试", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun doneButtonOffersVideoOnlyWithAllAdValues() {
        val days = List(7) { DayReward(it) }
        // Each model is complete except for one value: the boolean is false, the key is empty, or
        // one of the two numbers is zero.
        for (m in listOf(SigninModel(0, days, 1, false, 666, 9101, "k", "", "", "", ""), SigninModel(0, days, 1, true, 666, 9101, "", "", "", "", ""),
                SigninModel(0, days, 1, true, 666, 0, "k", "", "", "", ""), SigninModel(0, days, 1, true, 0, 9101, "k", "", "", "", ""))) {
            val d = SigninDoneDialog(act).apply { bindModel(m) }
            // A model that is missing any ad value gets the plain button text, and a click only
            // closes the dialog.
            assertEquals("好的", d.text(R.id.pangrowth_tv_dialog_signin_done_btn))
            d.click(R.id.pangrowth_tv_dialog_signin_done_btn)
            assertFalse(d.isShowing)
        }
        // None of the four models shows or preloads an ad.
        assertTrue(host.shown.isEmpty() && host.preloaded.isEmpty())
    }

    @Test
    fun radicalDialogEnds() {
        // Without every ad value, or once signed in, there is no radical dialog.
        for (s in listOf("sslocal://signin?rit=55&ad_task_key=k1", "sslocal://signin?is_ad=0&rit=0&ad_task_key=k1",
                "sslocal://signin?is_ad=0&rit=55", "$adSchema&is_sign_in_completed=true")) {
            assertTrue(s, signin(s).view is SigninDoneDialog)
        }
        assertFalse(events().contains("radical_task_show"))
        // This schema opens the radical dialog; its close button fails the sign-in with -1 and
        // sends no sign request.
        val r = signin(adSchema, wait = false)
        latest().click(R.id.iv_close)
        assertEquals(-1, r.code)
        // The four plain sign-ins above account for all four sign requests.
        assertEquals(4, server.requestsTo(sign).size)
        // The bottom text, a failed ad and an ad closed before its reward is verified sign in plainly.
        for ((id, fail) in listOf(R.id.tittle_msg to 0, R.id.fl_video_btn to 3, R.id.fl_video_btn to 0)) {
            // A nonzero adFailCode makes the host's ad fail; with 0, the host plays and closes the
            // ad without a verified reward.
            host.adFailCode = fail
            val radical = signin(adSchema, wait = false).also { latest().click(id) }
            waitUntil("plain sign-in") { radical.view != null }
        }
        // The three plain fallbacks add three sign requests, making seven.
        assertEquals(7, server.requestsTo(sign).size)
        // A verified reward, then the close: the detail is fetched and shown.
        host.adPlaysItself = false
        // Keeps the current count so the check below can require exactly one more shown ad.
        val shown = host.shown.size
        val rewarded = signin(adSchema, wait = false)
        val d = latest()
        d.click(R.id.fl_video_btn)
        host.adCallback!!.onRewardSuccess(RewardData(2))
        host.adCallback!!.onRewardSuccess(RewardData(2))
        // the ad closed early above is verified too, late; this one is the second
        waitUntil("verified") { ShadowLog.getLogsForTag(RadicalSigninDialog.TAG).count { it.msg == "onSuccess" } == 2 }
        // After this event the flow goes to the detail fetch rather than to another sign request,
        // as the counts below show.
        host.adCallback!!.onRewardSuccess(RewardData(7))
        waitUntil("detail") { rewarded.view != null }
        assertFalse(d.isShowing)
        assertEquals("签到成功 +766金币", (rewarded.view as Dialog).text(R.id.pangrowth_tv_dialog_signin_done_title))
        // The sign count stays at 7, one detail request is made and one more ad is shown.
        assertEquals(listOf(7, 1, shown + 1), listOf(server.requestsTo(sign).size, server.requestsTo(detail).size, host.shown.size))
        // The last verify body carries the schema's key and rit.
        assertEquals(listOf("k1", "55"), bodies().last().let { listOf(it["task_key"], it["ad_rit"]) })
        assertEquals(2, bodies().size)
    }

    @Test
    fun progressViewRows() {
        // Each pair gives today and the expected progress and max of bar 1 and then bar 2; today 4
        // gives 30/30 and 2/4, and today 2 gives 27/30 and 0/4.
        for ((today, rows) in listOf(4 to listOf(30, 30, 2, 4), 2 to listOf(27, 30, 0, 4))) {
            // Seven days with rewards 0, 10, … 60.
            val pv = SigninProgressView(act).apply { bindDays(List(7) { DayReward(10 * it) }, today) }
            val bars = listOf(R.id.pangrowth_luckycat_signin_pb_1, R.id.pangrowth_luckycat_signin_pb_2).map { pv.findViewById<ProgressBar>(it) }
            assertEquals(rows, bars.flatMap { listOf(it.progress, it.max) })
            // Row 2 lists days 7 down to 4 in child order, so the expected labels run 1, 2, 3, 7,
            // 6, 5, 4.
            val days = rowDays(pv, R.id.pangrowth_luckycat_signin_ll_1) + rowDays(pv, R.id.pangrowth_luckycat_signin_ll_2)
            // today counts from zero: today 2 replaces the label of day 3.
            assertEquals(listOf("1天", "2天", "3天", "7天", "6天", "5天", "4天").map { if (it == "${today + 1}天") "今日已签" else it }, days)
        }
    }
}
