// Stand-in for the web container's bridge library (com.bytedance.ies.xbridge); see XBridgeMethod.kt.
package com.bytedance.ies.xbridge

/**
 * What the container gives its methods, by type: the Context or Activity of the page.
 */
class XContextProviderFactory {

    private val instances = mutableMapOf<Class<*>, Any>()

    fun <T : Any> registerHolder(clazz: Class<T>, instance: T) {
        instances[clazz] = instance
    }

    fun <T> provideInstance(clazz: Class<T>): T? = clazz.cast(instances[clazz])
}
