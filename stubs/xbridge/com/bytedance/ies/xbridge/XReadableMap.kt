// Stand-in for the web container's bridge library (com.bytedance.ies.xbridge); see XBridgeMethod.kt.
package com.bytedance.ies.xbridge

/**
 * The parameters of a call, as the page sent them.
 */
class XReadableMap(private val values: Map<String, Any?>) {

    /**
     * The nested map under name; null when there is none.
     */
    fun getMap(name: String): XReadableMap? {
        @Suppress("UNCHECKED_CAST")
        return (values[name] as? Map<String, Any?>)?.let { XReadableMap(it) }
    }

    fun toHashMap(): HashMap<String, Any?> = HashMap(values)

    override fun toString(): String = values.toString()
}
