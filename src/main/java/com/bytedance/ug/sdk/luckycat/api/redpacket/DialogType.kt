package com.bytedance.ug.sdk.luckycat.api.redpacket

/**
 * The dialogs of the red-packet flow.
 */
enum class DialogType {
    RED_PACKET, RED_DONE, WITHDRAW
}
