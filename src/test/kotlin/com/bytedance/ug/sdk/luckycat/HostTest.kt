package com.bytedance.ug.sdk.luckycat

import android.app.Activity
import android.app.Application
import android.os.Looper
import com.bytedance.ug.sdk.luckycat.api.redpacket.RedManager
import com.bytedance.ug.sdk.luckycat.stubs.HostServicesStub
import com.bytedance.ug.sdk.luckycat.stubs.RewardServerStub
import com.tt.ug.luckycat.game.ConfigManager
import com.tt.ug.luckycat.game.SignInSettings
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * The host app's part in a test: the server stand-in on a copy of the sample answers, the host's
 * services, and ConfigManager initialised with them.
 */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {

    @get:Rule
    val tmp = TemporaryFolder()

    lateinit var server: RewardServerStub
    val host = HostServicesStub()
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startHost() {
        val folder = tmp.newFolder("server")
        File("stubs/sample-server").copyRecursively(folder, overwrite = true)
        server = RewardServerStub(folder)
        ConfigManager.getInstance().init(app, server.apiHost, host, host, "wx_app_1")
        SignInSettings.update(closeCountDownType = 0, closeCountDownTime = 3, autoWithdrawEnabled = false, withdrawNeedsLogin = true)
        RedManager.fromH5 = false
        RedManager.readKey = null
        ShadowLog.clear()
    }

    @After
    fun stopHost() {
        server.close()
    }

    /** Runs the main looper until the condition holds, while requests run on their threads. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Starts the activity the library asked the system to start last, as the system would. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> launchStarted(): T {
        val intent = shadowOf(app).nextStartedActivity
        assertNotNull("no activity started", intent)
        val clazz = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(clazz, intent).setup().get()
    }

    /** The events sent through ConfigManager, by name, in order. */
    fun events(): List<String> = ShadowLog.getLogsForTag(ConfigManager.EVENT_TAG).map { it.msg.substringBefore(' ') }
}
