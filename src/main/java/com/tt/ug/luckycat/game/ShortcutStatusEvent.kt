/*
 * Holds one flag, false until setExist is called; send publishes it through XEventCenter as the
 * "exist" entry.
 */
package com.tt.ug.luckycat.game

import com.bytedance.ies.xbridge.event.XEventCenter

/**
 * Tells the open pages whether the shortcut exists.
 */
class ShortcutStatusEvent {

    private var exist = false

    fun setExist(exist: Boolean) {
        this.exist = exist
    }

    fun send() {
        XEventCenter.sendEvent(EVENT_NAME, mapOf("exist" to exist))
    }

    companion object {
        const val EVENT_NAME = "luckycatShortcutStatus"
    }
}
