/*
 * Listeners are kept once each, and post may be called from any thread.
 */
package com.tt.ug.luckycat.game

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Hands withdraw events to the registered listeners on the main thread.
 */
class EventBus private constructor() {

    private val listeners = CopyOnWriteArrayList<EventListener>()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun register(listener: EventListener) {
        // addIfAbsent keeps a listener from being registered twice, so it gets each event once.
        listeners.addIfAbsent(listener)
    }

    fun unregister(listener: EventListener) {
        listeners.remove(listener)
    }

    fun post(event: WithdrawEvent) {
        // The list is read when the block runs, not when post is called, so a listener
        // unregistered in between misses the event.
        mainHandler.post {
            listeners.forEach { it.onEvent(event) }
        }
    }

    companion object {
        private val instance = EventBus()

        @JvmStatic
        fun getInstance(): EventBus = instance
    }
}
