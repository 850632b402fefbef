/*
 * Receives the events that EventBus delivers on the main thread.
 */
package com.tt.ug.luckycat.game

interface EventListener {
    fun onEvent(event: WithdrawEvent?)
}
