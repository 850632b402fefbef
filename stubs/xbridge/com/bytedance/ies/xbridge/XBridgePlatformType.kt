// Stand-in for the web container's bridge library (com.bytedance.ies.xbridge); see XBridgeMethod.kt.
package com.bytedance.ies.xbridge

/**
 * The kind of page that called a method.
 */
enum class XBridgePlatformType {
    WEB, LYNX
}
