/*
 * Answers any broadcast by checking whether the home-screen shortcut with id luckyCatShortcut
 * exists and then sending a ShortcutStatusEvent with that result. The intent's contents are
 * ignored, and a null context sends nothing.
 */
package com.bytedance.ug.sdk.luckycat.impl.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.bytedance.ug.sdk.luckycat.utils.Logger
import com.tt.ug.luckycat.game.ShortcutStatusEvent
import com.tt.ug.luckycat.game.ShortcutUtils

class ShortcutReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "ShortcutReceiver"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        context?.apply {
            if (ShortcutUtils.hasShortcut(this, "luckyCatShortcut")) {
                //调android接口去看是否创建过，luckyCatShortcut 是桌面icon id
                ShortcutStatusEvent().apply { setExist(true) }.send()
                Logger.i(TAG, "$TAG : exist")
            } else {
                ShortcutStatusEvent().apply { setExist(false) }.send()
                Logger.i(TAG, "$TAG : not exist")
            }
        }
    }
}
