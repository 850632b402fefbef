package com.bytedance.ug.sdk.luckycat.withdraw

import android.content.res.Configuration
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.bytedance.ug.luckycat_pangle_sdk.R
import com.bytedance.ug.sdk.luckycat.HostTest
import com.bytedance.ug.sdk.luckycat.impl.privacy.PrivacyDialogActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PrivacyDialogTest : HostTest() {

    private val answers = mutableListOf<String>()
    private val callback = object : PrivacyDialogActivity.PrivacyDialogCallback {
        override fun onAgreed() {
            answers.add("agreed")
        }

        override fun onRejected() {
            answers.add("rejected")
        }
    }

    private fun open(content: String) = PrivacyDialogActivity.startPrivacyDialog(app, content, callback).let {
        Robolectric.buildActivity(PrivacyDialogActivity::class.java, shadowOf(app).nextStartedActivity).setup()
    }

    @Test
    fun showsHtmlOpensLinksInAppAndReportsAgree() {
        val url = "${server.apiHost}/privacy?a=1"
        val dialog = open("读<b>说明</b>见<a href=\"$url\">《协议》</a>")
        val textView = dialog.get().findViewById<TextView>(R.id.tv_privacy)
        val text = textView.text as Spanned
        assertEquals("读说明见《协议》", text.toString())
        text.getSpans(0, text.length, ClickableSpan::class.java).single().onClick(textView)
        assertEquals("luckycat://webview?url=${Uri.encode(url)}&hide_bar=1&hide_status_bar=0",
            shadowOf(app).nextStartedActivity.dataString)

        // turning the screen keeps the dialog open and unanswered
        dialog.configurationChange(Configuration(app.resources.configuration).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE
            screenWidthDp = screenHeightDp.also { screenHeightDp = screenWidthDp }
        })
        assertEquals(emptyList<String>(), answers)
        dialog.get().findViewById<View>(R.id.iv_agree).performClick()
        dialog.pause().stop().destroy()
        assertEquals(listOf("agreed"), answers)
    }

    @Test
    fun everyOtherCloseRejectsOnce() {
        val empty = open("")
        assertTrue(empty.get().isFinishing)
        empty.pause().stop().destroy()
        open("<b>x</b>").apply {
            assertEquals("x", get().findViewById<TextView>(R.id.tv_privacy).text.toString())
            get().findViewById<View>(R.id.root_view).performClick()
        }.pause().stop().destroy()
        open("x").apply { get().onBackPressed() }.pause().stop().destroy()
        assertEquals(listOf("rejected", "rejected", "rejected"), answers)
    }
}
