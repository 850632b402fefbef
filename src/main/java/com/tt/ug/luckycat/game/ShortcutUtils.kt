package com.tt.ug.luckycat.game

import android.content.Context
import android.content.pm.ShortcutManager
import android.os.Build

/**
 * The home-screen shortcut of the SDK's page.
 */
object ShortcutUtils {

    private const val CODE_CAN_CREATE = 0
    private const val CODE_OS_TOO_OLD = -1
    private const val CODE_EXIST = -2
    private const val CODE_LAUNCHER_NOT_SUPPORTED = -3

    /**
     * 0 the shortcut can be created, -1 the system is older than Android 8, -2 it exists, -3 the
     * launcher does not take pinned shortcuts.
     */
    fun getSupportCode(context: Context, shortcutId: String): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return CODE_OS_TOO_OLD
        }
        if (hasShortcut(context, shortcutId)) {
            return CODE_EXIST
        }
        val manager = context.getSystemService(ShortcutManager::class.java)
        return if (manager != null && manager.isRequestPinShortcutSupported) CODE_CAN_CREATE else CODE_LAUNCHER_NOT_SUPPORTED
    }

    /**
     * Whether the shortcut is pinned on the home screen.
     */
    fun hasShortcut(context: Context, shortcutId: String): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false
        }
        val manager = context.getSystemService(ShortcutManager::class.java) ?: return false
        return manager.pinnedShortcuts.any { it.id == shortcutId }
    }
}
