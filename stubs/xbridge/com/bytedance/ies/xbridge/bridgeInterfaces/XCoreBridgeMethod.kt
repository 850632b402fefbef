// Stand-in for the web container's bridge library (com.bytedance.ies.xbridge); see XBridgeMethod.kt.
package com.bytedance.ies.xbridge.bridgeInterfaces

import com.bytedance.ies.xbridge.XBridgeMethod
import com.bytedance.ies.xbridge.XContextProviderFactory

/**
 * Base of the methods: the container sets contextProviderFactory before it calls handle.
 */
abstract class XCoreBridgeMethod : XBridgeMethod {

    var contextProviderFactory: XContextProviderFactory? = null

    fun onSuccess(callback: XBridgeMethod.Callback, data: Map<String, Any>, msg: String) {
        callback.invoke(mapOf("code" to 1, "data" to data, "msg" to msg))
    }

    fun onFailure(callback: XBridgeMethod.Callback, code: Int, msg: String) {
        callback.invoke(mapOf("code" to code, "msg" to msg))
    }
}
