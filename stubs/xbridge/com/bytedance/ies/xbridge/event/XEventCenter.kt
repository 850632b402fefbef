// Stand-in for the web container's bridge library (com.bytedance.ies.xbridge); see XBridgeMethod.kt.
package com.bytedance.ies.xbridge.event

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Events for the open pages: each subscriber of a name gets the event's parameters.
 */
object XEventCenter {

    private val subscribers = CopyOnWriteArrayList<Pair<String, (Map<String, Any>) -> Unit>>()

    fun subscribe(name: String, subscriber: (Map<String, Any>) -> Unit) {
        subscribers.add(name to subscriber)
    }

    fun unsubscribe(subscriber: (Map<String, Any>) -> Unit) {
        subscribers.removeAll { it.second == subscriber }
    }

    fun sendEvent(name: String, params: Map<String, Any>) {
        subscribers.filter { it.first == name }.forEach { it.second(params) }
    }
}
