// Part of the stand-in for the web container's bridge library (com.bytedance.ies.xbridge); see
// XBridgeMethod.kt. How the container runs a method that a web page called.
package com.bytedance.ies.xbridge

import android.app.Activity
import android.content.Context
import com.bytedance.ies.xbridge.bridgeInterfaces.XCoreBridgeMethod
import java.util.concurrent.CopyOnWriteArrayList

object XBridgeContainer {

    /**
     * Gives the method the page's Context and Activity (those that are not null), calls its handle
     * with the page's params as a web page does, and returns the answers its callback gets: the
     * "code", "data" and "msg" maps, in order; a method that answers later adds its answer then.
     */
    fun call(
        method: XCoreBridgeMethod,
        params: Map<String, Any?>,
        context: Context?,
        activity: Activity? = null
    ): List<Map<String, Any?>> {
        method.contextProviderFactory = XContextProviderFactory().apply {
            context?.let { registerHolder(Context::class.java, it) }
            activity?.let { registerHolder(Activity::class.java, it) }
        }
        val answers = CopyOnWriteArrayList<Map<String, Any?>>()
        method.handle(XReadableMap(params), XBridgeMethod.Callback { answers.add(it) }, XBridgePlatformType.WEB)
        return answers
    }
}
