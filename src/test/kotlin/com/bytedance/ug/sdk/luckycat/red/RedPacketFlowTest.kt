package com.bytedance.ug.sdk.luckycat.red

import android.widget.FrameLayout
import android.widget.TextView
import com.bytedance.ug.luckycat_pangle_sdk.R
import com.bytedance.ug.sdk.luckycat.HostTest
import com.bytedance.ug.sdk.luckycat.impl.red.view.RedPacketDialogActivity
import com.bytedance.ug.sdk.luckycat.impl.red.view.RedPacketDoneDialogActivity
import com.tt.ug.luckycat.game.PopupCallback
import com.tt.ug.luckycat.game.PopupResult
import com.tt.ug.luckycat.game.RedPopupApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RedPacketFlowTest : HostTest() {

    @Test
    fun popupOpenAndDoneDialog() {
        var popup: PopupResult? = null
        RedPopupApi.requestPopup(mutableMapOf(), object : PopupCallback {
            override fun onResult(result: PopupResult) {
                popup = result
            }
        })
        waitUntil("popup") { popup != null }
        assertEquals(350, popup!!.amount)
        assertEquals("msg_1001", popup!!.readKey)

        RedPacketDialogActivity.show(app, popup!!)
        val dialog = launchStarted<RedPacketDialogActivity>()
        assertEquals("恭喜！你收到一个新人红包", dialog.findViewById<TextView>(R.id.dialog_redpacket_title).text.toString())
        waitUntil("message read") { server.requestsTo("/luckycat/open/v1/message/read").isNotEmpty() }

        dialog.findViewById<FrameLayout>(R.id.fl_pangrowth_luckycat_open).performClick()
        waitUntil("done dialog") { dialog.isFinishing }
        val done = launchStarted<RedPacketDoneDialogActivity>()
        assertEquals("3.5", done.findViewById<TextView>(R.id.pangrowth_dialog_redpacket_done_money_text).text.toString())
        assertTrue(events().contains("new_user_task_success_show"))
    }
}
