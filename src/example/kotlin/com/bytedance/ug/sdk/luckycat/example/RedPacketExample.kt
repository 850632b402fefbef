package com.bytedance.ug.sdk.luckycat.example

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.bytedance.ug.luckycat_pangle_sdk.R
import com.bytedance.ug.sdk.luckycat.impl.red.view.RedPacketDialogActivity
import com.bytedance.ug.sdk.luckycat.stubs.HostServicesStub
import com.bytedance.ug.sdk.luckycat.stubs.RewardServerStub
import com.tt.ug.luckycat.game.ConfigManager
import com.tt.ug.luckycat.game.PopupCallback
import com.tt.ug.luckycat.game.PopupResult
import com.tt.ug.luckycat.game.RedPopupApi
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The host app's part of the red-packet flow, on Robolectric: the reward server stand-in answers
 * from the folder in -Dluckycat.server (default stubs/sample-server). Run with
 * `mvn -q test -Dtest=RedPacketExample [-Dluckycat.server=DIR]`.
 */
@RunWith(RobolectricTestRunner::class)
class RedPacketExample {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        RewardServerStub(File(System.getProperty("luckycat.server") ?: "stubs/sample-server")).use { server ->
            val host = HostServicesStub().apply { loggedIn = true }
            ConfigManager.getInstance().init(app, server.apiHost, host, host, "wx_app_example")

            var popup: PopupResult? = null
            RedPopupApi.requestPopup(mutableMapOf(), object : PopupCallback {
                override fun onResult(result: PopupResult) {
                    popup = result
                }
            })
            waitFor { popup != null }
            println("popup result: $popup")
            if (!popup!!.isPop) {
                println("the server says not to pop a red packet; none is shown")
                return
            }

            RedPacketDialogActivity.show(app, popup!!)
            val dialog = launchStarted()
            printTexts(dialog)
            dialog.findViewById<FrameLayout>(R.id.fl_pangrowth_luckycat_open).performClick()
            waitFor { dialog.isFinishing }
            val next = shadowOf(app).peekNextStartedActivity()
            if (next == null) {
                println("no dialog followed; requests: ${server.requests.map { it.path }}")
                return
            }
            val done = launchStarted()
            printTexts(done)
            done.findViewById<TextView>(R.id.pangrowth_dialog_redpacket_done_money_text)?.let {
                println("done dialog money text: ${it.text}")
            }
        }
    }

    private fun launchStarted(): Activity {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val clazz = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(clazz, intent).setup().get()
    }

    private fun printTexts(activity: Activity) {
        val texts = mutableListOf<String>()
        fun collect(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotEmpty()) texts.add(view.text.toString())
            if (view is ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it)) }
        }
        collect(activity.window.decorView)
        println("${activity.javaClass.simpleName} opened: $texts")
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
