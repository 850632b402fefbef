/*
 * Tests PrivacyDialogActivity as startPrivacyDialog launches it. The test takes the intent that
 * startPrivacyDialog starts, builds the activity from it and records which callback method fires.
 * One test covers HTML rendering, in-app link handling and configuration changes that neither
 * close nor answer the dialog. The other covers each closing route other than agreeing, and each
 * of those must report exactly one rejection.
 */
package com.bytedance.ug.sdk.luckycat.withdraw

import android.app.Activity
import android.content.res.Configuration
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.bytedance.ug.luckycat_pangle_sdk.R
import com.bytedance.ug.sdk.luckycat.HostTest
import com.bytedance.ug.sdk.luckycat.impl.privacy.PrivacyDialogActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PrivacyDialogTest : HostTest() {

    /**
     * Answers in arrival order; each test checks the whole list at its end, so a second report
     * from one dialog would show.
     */
    private val answers = mutableListOf<String>()
    private val callback = object : PrivacyDialogActivity.PrivacyDialogCallback {
        override fun onAgreed() {
            answers.add("agreed")
        }

        override fun onRejected() {
            answers.add("rejected")
        }
    }

    /**
     * startPrivacyDialog only records a started intent on the app; that intent is taken and the
     * activity is built and set up from it.
     */
    private fun open(content: String) = PrivacyDialogActivity.startPrivacyDialog(app, content, callback).let {
        Robolectric.buildActivity(PrivacyDialogActivity::class.java, shadowOf(app).nextStartedActivity).setup()
    }

    /** A tap at (x, y) of the dialog's window, as the system hands it on. */
    private fun tap(activity: Activity, x: Float, y: Float) {
        // A down and an up at the same point, both with time 0; idling the main looper then runs
        // any finish the tap posts.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun showsHtmlOpensLinksInAppAndReportsAgree() {
        val url = "${server.apiHost}/privacy?a=1"
        // The b and a tags render as plain text with exactly one clickable span, the link.
        val dialog = open("读<b>说明</b>见<a href=\"$url\">《协议》</a>")
        val textView = dialog.get().findViewById<TextView>(R.id.tv_privacy)
        val text = textView.text as Spanned
        assertEquals("读说明见《协议》", text.toString())
        text.getSpans(0, text.length, ClickableSpan::class.java).single().onClick(textView)
        // The link opens the luckycat webview scheme with the URL encoded, instead of an external
        // browser.
        assertEquals("luckycat://webview?url=${Uri.encode(url)}&hide_bar=1&hide_status_bar=0",
            shadowOf(app).nextStartedActivity.dataString)

        // turning the screen keeps the dialog open and unanswered
        dialog.configurationChange(Configuration(app.resources.configuration).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE
            // also swaps the two sizes in one line: height takes the old width and width takes the
            // old height.
            screenWidthDp = screenHeightDp.also { screenHeightDp = screenWidthDp }
        })
        dialog.configurationChange(Configuration(app.resources.configuration).apply { uiMode = Configuration.UI_MODE_NIGHT_YES })
        assertEquals(emptyList<String>(), answers)
        dialog.get().findViewById<View>(R.id.iv_agree).performClick()
        // Destroying the dialog after it agreed adds no rejection, so the list holds only the
        // agreement.
        dialog.pause().stop().destroy()
        assertEquals(listOf("agreed"), answers)
    }

    @Test
    fun everyOtherCloseRejectsOnce() {
        val empty = open("")
        // Empty content makes the activity finish at once; it counts as the first of the three
        // rejections.
        assertTrue(empty.get().isFinishing)
        empty.pause().stop().destroy()
        open("<b>x</b>").apply {
            assertEquals("x", get().findViewById<TextView>(R.id.tv_privacy).text.toString())
            // a tap on the card's blank corner beside 同意 leaves it open; one beside the card refuses
            val text = get().findViewById<View>(R.id.tv_privacy)
            // Window position of the card that holds the text; the first tap is 4 px inside its
            // left edge and 20 px below the text, still on the card.
            val card = IntArray(2).also { (text.parent as View).getLocationInWindow(it) }
            tap(get(), card[0] + 4f, card[1] + text.height + 20f)
            assertFalse(get().isFinishing)
            // Negative coordinates lie outside the card, and that tap finishes the dialog.
            tap(get(), -40f, -40f)
            assertTrue(get().isFinishing)
        }.pause().stop().destroy()
        open("x").apply { get().onBackPressed() }.pause().stop().destroy()
        // Three routes (empty content, an outside tap and the back key) each reject once, even
        // though each dialog is also destroyed.
        assertEquals(listOf("rejected", "rejected", "rejected"), answers)
    }
}
