/*
 * Tests the permission, shortcut-support, shortcut-receiver and WeChat-pay-support bridge methods,
 * each called through XBridgeContainer with a chosen context and activity. On success the answer
 * has code 1 and data. When input, context or activity is missing, it has code 0 and a message.
 * Robolectric shadows set the granted permissions, the shortcut manager's pin support and the
 * installed apps before each call.
 */
package com.bytedance.ug.sdk.luckycat.bridge

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_CONTACTS
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.os.Looper
import com.bytedance.ies.xbridge.XBridgeContainer
import com.bytedance.ies.xbridge.bridgeInterfaces.XCoreBridgeMethod
import com.bytedance.ies.xbridge.event.XEventCenter
import com.bytedance.ug.sdk.luckycat.HostTest
import com.bytedance.ug.sdk.luckycat.impl.receiver.ShortcutReceiver
import com.bytedance.ug.sdk.luckycat.stubs.AppStubs
import com.tt.ug.luckycat.game.AlipayAuthMethod
import com.tt.ug.luckycat.game.CheckPermissionMethod
import com.tt.ug.luckycat.game.CheckShortcutSupportMethod
import com.tt.ug.luckycat.game.WechatPaySupportMethod
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class BridgeMethodsTest : HostTest() {

    /**
     * Lazy, so the activity is built only by tests that pass it; CheckPermissionMethod needs one.
     */
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }
    /**
     * ShortcutManager is looked up through the application, so its shadow's state is what the
     * methods under test see.
     */
    private val shortcuts get() = app.getSystemService(ShortcutManager::class.java)

    /**
     * single() asserts that the method answered exactly once by the time call returned.
     */
    private fun call(method: XCoreBridgeMethod, params: Map<String, Any?> = emptyMap(), context: Context? = app, activity: Activity? = null) =
        XBridgeContainer.call(method, params, context, activity).single()

    /**
     * A null name leaves out the whole data key. That differs from an empty data map or an empty
     * permission string, but all three get the same answer.
     */
    private fun permission(name: Any?) =
        call(CheckPermissionMethod(), if (name == null) emptyMap() else mapOf("data" to mapOf("permission" to name)), activity = activity)

    /**
     * Pins a shortcut with the id that the support check and the receiver report as existing.
     */
    private fun pin() = shortcuts.requestPinShortcut(ShortcutInfo.Builder(app, "luckyCatShortcut").setShortLabel("luckycat").setIntent(Intent(Intent.ACTION_VIEW)).build(), null)

    @Test
    fun checkPermission() {
        shadowOf(app).grantPermissions(CAMERA)
        assertEquals(mapOf("code" to 1, "data" to mapOf("status" to "permitted"), "msg" to ""), permission("camera"))
    }

    @Test
    fun permissionGroupsNamesAndMissingInput() {
        // location is a group: fine location alone is denied, and only once coarse is granted too
        // is it permitted. A raw permission name such as READ_CONTACTS is accepted as well.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, READ_CONTACTS)
        assertEquals(mapOf("status" to "denied"), permission("location")["data"])
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
        assertEquals(mapOf("status" to "permitted"), permission("location")["data"])
        assertEquals(mapOf("status" to "permitted"), permission(READ_CONTACTS)["data"])
        shadowOf(app).denyPermissions(READ_CONTACTS)
        assertEquals(mapOf("status" to "denied"), permission(READ_CONTACTS)["data"])

        val noPermission = mapOf("code" to 0, "msg" to "permission is null")
        assertEquals(noPermission, permission(null))
        assertEquals(noPermission, permission(""))
        assertEquals(noPermission, call(CheckPermissionMethod(), mapOf("data" to emptyMap<String, Any>()), activity = activity))
        // Without an activity the check fails even when the permission name is valid.
        assertEquals(mapOf("code" to 0, "msg" to "activity not provided in host"), call(CheckPermissionMethod(), mapOf("data" to mapOf("permission" to "camera"))))
    }

    @Test
    fun shortcutSupport() {
        // With pinning supported and no shortcut pinned yet, the data has isSupport true and code
        // 0; osVersion is the emulated SDK level.
        assertEquals(mapOf("code" to 1, "data" to mapOf("isSupport" to true, "osVersion" to 35, "code" to 0), "msg" to "success"), call(CheckShortcutSupportMethod()))
    }

    @Test
    fun shortcutLauncherRefusesOrExists() {
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(false)
        // When pinning is unsupported the code is -3. Once a shortcut exists the code is -2 with
        // shortcutExist true, so the existing shortcut is reported first.
        assertEquals(mapOf("isSupport" to false, "osVersion" to 35, "code" to -3), call(CheckShortcutSupportMethod())["data"])
        pin()
        assertEquals(mapOf("isSupport" to false, "osVersion" to 35, "code" to -2, "shortcutExist" to true), call(CheckShortcutSupportMethod())["data"])
    }

    @Test
    fun shortcutReceiverSendsStatus() {
        val got = mutableListOf<Map<String, Any>>()
        val subscriber: (Map<String, Any>) -> Unit = { got.add(it) }
        XEventCenter.subscribe("luckycatShortcutStatus", subscriber)
        // The receiver posts luckycatShortcutStatus through XEventCenter, and idling the main
        // looper delivers the broadcast before the shortcut is pinned.
        app.sendBroadcast(Intent(app, ShortcutReceiver::class.java))
        shadowOf(Looper.getMainLooper()).idle()
        pin()
        app.sendBroadcast(Intent(app, ShortcutReceiver::class.java))
        shadowOf(Looper.getMainLooper()).idle()
        // Unsubscribing stops this list from collecting events sent by later tests.
        XEventCenter.unsubscribe(subscriber)
        assertEquals(listOf(mapOf("exist" to false), mapOf("exist" to true)), got)
    }

    @Test
    fun wechatPaySupport() {
        val version = "openSdkVersion" to "com.tencent.mm.opensdk:wechat-sdk-android:6.8.0"
        // While the app is absent only the data is compared. Once it is installed, the whole
        // answer is a success with code 1.
        assertEquals(mapOf("isSupport" to false, version), call(WechatPaySupportMethod())["data"])
        AppStubs.install(app, AppStubs.WECHAT)
        assertEquals(mapOf("code" to 1, "data" to mapOf("isSupport" to true, version), "msg" to "success"), call(WechatPaySupportMethod()))
    }

    @Test
    fun missingContext() {
        // A null context fails each method with code 0; the Alipay method adds its own prefix to
        // the message.
        assertEquals(mapOf("code" to 0, "msg" to "context not provided in host"), call(CheckShortcutSupportMethod(), context = null))
        assertEquals(mapOf("code" to 0, "msg" to "context not provided in host"), call(WechatPaySupportMethod(), context = null))
        assertEquals(mapOf("code" to 0, "msg" to "alipay: context not provided in host"), call(AlipayAuthMethod(), context = null))
    }
}
