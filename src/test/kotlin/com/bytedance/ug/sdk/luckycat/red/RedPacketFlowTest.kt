/*
 * Tests the red-packet popup flow, from RedPopupApi's answer through RedPacketDialogActivity to
 * the done dialog or the withdraw result dialog. Each test shows the popup, clicks its open, close
 * or retain controls, and pumps the main looper while requests run on their threads. Outcomes are
 * checked through the requests the server received, the activities started, and the app-log
 * events, whose luckycat_red_packet_end entries carry the status the flow ended with.
 */
package com.bytedance.ug.sdk.luckycat.red

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.bytedance.ug.luckycat_pangle_sdk.R
import com.bytedance.ug.sdk.luckycat.HostTest
import com.bytedance.ug.sdk.luckycat.api.redpacket.RedManager
import com.bytedance.ug.sdk.luckycat.impl.red.view.RedPacketDialogActivity
import com.bytedance.ug.sdk.luckycat.impl.red.view.RedPacketDoneDialogActivity
import com.bytedance.ug.sdk.luckycat.impl.widget.CountDownView
import com.bytedance.ug.sdk.luckycat.impl.widget.rollingtextview.RollingTextView
import com.bytedance.ug.sdk.luckycat.impl.withdraw.view.WithDrawResultDialogActivity
import com.tt.ug.luckycat.game.ConfigManager
import com.tt.ug.luckycat.game.PopupCallback
import com.tt.ug.luckycat.game.PopupResult
import com.tt.ug.luckycat.game.RedPopupApi
import com.tt.ug.luckycat.game.SignInSettings
import com.tt.ug.luckycat.game.UserInfoStore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

class RedPacketFlowTest : HostTest() {

    /**
     * Waits, pumping the main looper, until the popup callback has delivered its result.
     */
    private fun requestPopup(): PopupResult {
        var popup: PopupResult? = null
        RedPopupApi.requestPopup(mutableMapOf(), object : PopupCallback {
            override fun onResult(result: PopupResult) {
                popup = result
            }
        })
        waitUntil("popup") { popup != null }
        return popup!!
    }

    private fun showRedPacket(): RedPacketDialogActivity {
        RedPacketDialogActivity.show(app, requestPopup())
        return launchStarted()
    }

    /** The statuses the flow ended with, from RedManager's end reports. */
    private fun endStatuses(): List<String> = ShadowLog.getLogsForTag(ConfigManager.EVENT_TAG)
        .filter { it.msg.startsWith("luckycat_red_packet_end") }
        .map { JSONObject(it.msg.substring(it.msg.indexOf('{'))).optString("status") }

    @Test
    fun popupOpenLoginAndDoneDialog() {
        val dialog = showRedPacket()
        assertEquals("恭喜！你收到一个新人红包", dialog.findViewById<TextView>(R.id.dialog_redpacket_title).text.toString())
        assertEquals("3.5元", amountRow(dialog))
        // Showing the popup marks its message as read, and the key sent comes from the sample
        // popup answer.
        waitUntil("message read") { server.requestsTo("/luckycat/open/v1/message/read").isNotEmpty() }
        assertEquals("msg_1001", JSONObject(server.requestsTo("/luckycat/open/v1/message/read")[0].body.readUtf8()).getString("key"))

        dialog.findViewById<FrameLayout>(R.id.fl_pangrowth_luckycat_open).performClick()
        // Waiting for the popup to finish covers both the host login and the done request that
        // open starts.
        waitUntil("done dialog") { dialog.isFinishing }
        assertEquals(1, host.loginCalls)
        val done = launchStarted<RedPacketDoneDialogActivity>()
        assertEquals("3.5", done.findViewById<TextView>(R.id.pangrowth_dialog_redpacket_done_money_text).text.toString())
        assertEquals("提现3.5元", done.findViewById<TextView>(R.id.pangrowth_dialog_redpacket_done_btn).text.toString())
        val order = events()
        assertTrue(order.indexOf("luckycat_red_packet_open") < order.indexOf("luckycat_dialog_dismiss"))
        assertTrue(order.contains("new_user_task_success_show"))
    }

    /** The amount row as the dialog shows it: its visible digit fields, dot and unit. */
    private fun amountRow(dialog: RedPacketDialogActivity): String = listOf(
        R.id.pangrowth_dialog_redpacket_money_text1, R.id.pangrowth_dialog_redpacket_money_text_dot,
        R.id.pangrowth_dialog_redpacket_money_text2, R.id.pangrowth_dialog_redpacket_money_unit
    ).map { dialog.findViewById<View>(it) }.filter { it.visibility == View.VISIBLE }
        .joinToString("") { if (it is RollingTextView) it.targetText else (it as TextView).text }

    @Test
    fun amountRowAndShowSound() {
        // A media info provider lets the show sound load, so no mp3 fail line may appear in
        // RedManager's log.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        // Amounts are in hundredths: 200 shows 2 with the dot hidden, and 1288 shows 12.8, keeping
        // one decimal and dropping the last digit.
        for ((amount, row) in listOf(200 to "2元", 1288 to "12.8元")) {
            RedPacketDialogActivity.show(app, PopupResult(0, true, amount, false, "", "", "", "", ""))
            assertEquals(row, amountRow(launchStarted()))
        }
        assertEquals(emptyList<String>(), ShadowLog.getLogsForTag(RedManager.TAG).map { it.msg }.filter { "mp3 fail" in it })
    }

    @Test
    fun popupAnswerRules() {
        val path = "/luckycat/open/v1/task/redpack_popup"
        server.answer(path, "")
        // Empty, non-JSON or data-less answers give PopupResult(90002), while a nonzero err_no
        // becomes the result's code.
        assertEquals(PopupResult(90002), requestPopup())
        server.answer(path, "<html>502 Bad Gateway</html>")
        assertEquals(PopupResult(90002), requestPopup())
        server.answer(path, """{"err_no": 0, "data": {}}""")
        assertEquals(PopupResult(90002), requestPopup())
        server.answer(path, """{"err_no": 10002, "err_tips": "no popup"}""")
        assertEquals(PopupResult(10002), requestPopup())
        // A pop answer without an amount gets 8, and is_post_login true means no login is needed
        // before opening.
        server.answer(path, """{"err_no": 0, "err_tips": "", "data": {"is_pop": true, "is_post_login": true}}""")
        val noPop = requestPopup()
        assertEquals(8, noPop.amount)
        assertEquals(false, noPop.needLogin())
        server.answer(path, """{"err_no": 0, "err_tips": "", "data": {"is_pop": false}}""")
        assertFalse(requestPopup().isPop)
    }

    @Test
    fun failedLoginOrRewardEndsTheFlow() {
        // A failed login ends the flow with STATUS_NOT_LOGIN and sends no done request. A refused
        // done request ends it with STATUS_REWARD_FAIL and starts no activity.
        host.loginSucceeds = false
        val dialog = showRedPacket()
        dialog.findViewById<FrameLayout>(R.id.fl_pangrowth_luckycat_open).performClick()
        waitUntil("login failure") { dialog.isFinishing }
        assertTrue(server.requestsTo("/luckycat/open/v1/task/done/redpack_popup").isEmpty())

        host.loggedIn = true
        server.answer("/luckycat/open/v1/task/done/redpack_popup", """{"err_no": 10001, "err_tips": "already received"}""")
        val second = showRedPacket()
        second.findViewById<FrameLayout>(R.id.fl_pangrowth_luckycat_open).performClick()
        waitUntil("reward failure") { second.isFinishing }
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(listOf("STATUS_NOT_LOGIN", "STATUS_REWARD_FAIL"), endStatuses())
    }

    @Test
    fun closeCountsDownThenShowsRetainPanel() {
        // Type 2 counts the close button down from 3 seconds and keeps it disabled. After 3 s it
        // shows a cross, and clicking it hides the packet and shows the retain panel.
        SignInSettings.update(closeCountDownType = 2, closeCountDownTime = 3)
        var dialog = showRedPacket()
        val close = dialog.findViewById<CountDownView>(R.id.pangrowth_dialog_redpacket_close)
        assertTrue(close.text.toString().toInt() in 1..3 && !close.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("\u00D7" to true, close.text.toString() to close.isEnabled)
        close.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(View.VISIBLE, dialog.findViewById<RelativeLayout>(R.id.retain_dialog).visibility)
        assertEquals(View.GONE, dialog.findViewById<RelativeLayout>(R.id.pangrowth_dialog_redpacket_ll).visibility)
        // Abandoning from the retain panel finishes the popup with STATUS_USER_CANCEL.
        dialog.findViewById<TextView>(R.id.pangrowth_abandon_tv).performClick()
        assertTrue(dialog.isFinishing)

        dialog = showRedPacket()
        // Clicking pangrowth_close_btn on a fresh popup also ends the flow with
        // STATUS_USER_CANCEL.
        dialog.findViewById<Button>(R.id.pangrowth_close_btn).performClick()
        assertTrue(dialog.isFinishing)
        assertEquals(listOf("STATUS_USER_CANCEL", "STATUS_USER_CANCEL"), endStatuses())

        host.loggedIn = true
        dialog = showRedPacket()
        // For a logged-in host, continue acts like open and leads to the done dialog.
        dialog.findViewById<TextView>(R.id.pangrowth_continue_tv).performClick()
        waitUntil("continue opens") { dialog.isFinishing }
        launchStarted<RedPacketDoneDialogActivity>()
    }

    @Test
    fun autoWithdrawShowsResultDialog() {
        host.loggedIn = true
        // With auto withdraw on, Alipay info saved and an auto_withdraw reward, opening sends
        // take_cash with the listed task key and amount. The result dialog then opens directly,
        // with no done dialog in between.
        SignInSettings.update(autoWithdrawEnabled = true)
        UserInfoStore.getInstance(app).saveAuthInfo("2088000000000001", "小明", "138****0000", 1L)
        server.answer(
            "/luckycat/open/v1/task/done/redpack_popup",
            """{"err_no": 0, "err_tips": "", "data": {"reward_no": 0, "reward_type": "auto_withdraw", "reward_amount": 30,
               "take_cash_list": [{"task_key": "take_cash_alipay_auto", "cash_amount": 30}]}}"""
        )
        val dialog = showRedPacket()
        dialog.findViewById<FrameLayout>(R.id.fl_pangrowth_luckycat_open).performClick()
        waitUntil("withdraw") { dialog.isFinishing }
        val body = JSONObject(server.requestsTo("/luckycat/open/v1/wallet/take_cash")[0].body.readUtf8())
        assertEquals("take_cash_alipay_auto", body.getString("task_key"))
        assertEquals(30, body.getInt("cash_amount"))
        val result = launchStarted<WithDrawResultDialogActivity>()
        assertEquals("0.3", result.findViewById<TextView>(R.id.pangrowth_dialog_withdraw_money_text).text.toString())

        // another reward type goes to the done dialog
        server.answer("/luckycat/open/v1/task/done/redpack_popup", """{"err_no": 0, "err_tips": "", "data": {"reward_type": "gift"}}""")
        val other = showRedPacket()
        other.findViewById<FrameLayout>(R.id.fl_pangrowth_luckycat_open).performClick()
        waitUntil("done dialog") { other.isFinishing }
        launchStarted<RedPacketDoneDialogActivity>()
    }
}
