/*
 * Tests the Alipay auth bridge method against the reward server. Each call goes through
 * XBridgeContainer, waits for the single answer, and compares its data map. In every case shown,
 * that map holds the SDK version plus either the user info or a failure reason.
 */
package com.bytedance.ug.sdk.luckycat.bridge

import android.app.Activity
import com.bytedance.ies.xbridge.XBridgeContainer
import com.bytedance.ug.sdk.luckycat.HostTest
import com.bytedance.ug.sdk.luckycat.stubs.AppStubs
import com.tt.ug.luckycat.game.AlipayAuthMethod
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import java.io.File

class AlipayAuthMethodTest : HostTest() {

    private val authInfo = "/luckycat/open/v1/alipay/auth_info"
    private val sign = "/luckycat/open/v1/alipay/sign"
    /**
     * The version pair that every answer's data holds here, on success and on failure alike.
     */
    private val version = "openSdkVersion" to "com.alipay.sdk:alipaysdk-android:15.8.11"

    @Suppress("UNCHECKED_CAST")
    private fun auth(method: AlipayAuthMethod = AlipayAuthMethod()): Map<String, Any?> {
        // The answer arrives only after the server requests run on their threads, so the test
        // pumps the main looper until the list fills. The code is 1 even when auth fails, and the
        // reason is in the data.
        val answers = XBridgeContainer.call(method, emptyMap(), app)
        waitUntil("alipay answer") { answers.isNotEmpty() }
        assertEquals(1, answers.single()["code"])
        return answers.single()["data"] as Map<String, Any?>
    }

    private fun failedBecause(reason: String) = mapOf(version, "auth_result" to false, "auth_failed_reason" to reason)

    @Test
    fun serverAuthInfoThenCache() {
        // a failed call leaves nothing behind for the next call on the same method
        val method = AlipayAuthMethod()
        assertEquals(failedBecause("alipay_not_installed"), auth(method))
        AppStubs.install(app, AppStubs.ALIPAY)
        val user = mapOf(version, "auth_result" to true, "user_info" to """{"user_id":"2088000000000001","nick_name":"小明","mobile":"138****0000"}""")
        assertEquals(user, auth(method))
        // After the first success the user info is cached: a fresh method instance still answers
        // with the user even though auth_info now fails, and the server saw only one auth_info
        // request.
        server.answer(authInfo, """{"err_no": 10001, "err_tips": "not authorised"}""")
        assertEquals(user, auth())
        assertEquals(1, server.requestsTo(authInfo).size)
    }

    @Test
    fun failureReasons() {
        assertEquals(failedBecause("alipay_not_installed"), auth())
        AppStubs.install(app, AppStubs.ALIPAY)
        // With auth_info refused, the method turns to the sign path, and each way the sign can
        // fail gives its own reason.
        server.answer(authInfo, """{"err_no": 10001, "err_tips": "not authorised"}""")
        server.answer(sign, """{"err_no": 10002, "err_tips": "sign failed"}""")
        assertEquals(failedBecause("get_sign_failed"), auth())
        server.answer(sign, """{"err_no": 0, "data": {"sign": ""}}""")
        // A sign answer that succeeds but holds an empty sign counts as a failure, with errCode
        // -1.
        assertEquals(failedBecause("get_sign_failed, errCode = -1"), auth())
        server.answer(sign, File("stubs/sample-server$sign.json").readText())
        // Destroying the only activity leaves no top activity, so the call fails with errCode -2
        // even though the sign is good.
        Robolectric.buildActivity(Activity::class.java).setup().destroy()
        assertEquals(failedBecause("can_not_get_current_top_activity, errCode = -2"), auth())
    }
}
