// Stand-in for the web container's bridge library (com.bytedance.ies.xbridge); see XBridgeMethod.kt.
package com.bytedance.ies.xbridge.utils

import com.bytedance.ies.xbridge.XReadableMap
import org.json.JSONObject

object XReadableJSONUtils {

    /**
     * The map as JSON, nested maps and lists included.
     */
    fun xReadableMapToJSONObject(map: XReadableMap): JSONObject {
        return JSONObject(map.toHashMap() as Map<*, *>)
    }
}
