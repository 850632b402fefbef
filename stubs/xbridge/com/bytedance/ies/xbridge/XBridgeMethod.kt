// Stand-in for the web container's bridge library (com.bytedance.ies.xbridge), which the host
// app's web pages bring; it is not served. Only what this library calls, written from its calls.
package com.bytedance.ies.xbridge

/**
 * A method the web pages call by name.
 */
interface XBridgeMethod {
    val name: String

    fun handle(params: XReadableMap, callback: Callback, type: XBridgePlatformType)

    /**
     * Takes the answer the page receives: "code" (1 success, anything else failure), "msg" and,
     * on success, "data".
     */
    fun interface Callback {
        fun invoke(result: Map<String, Any?>)
    }
}
