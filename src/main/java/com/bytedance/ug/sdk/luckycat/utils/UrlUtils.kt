package com.bytedance.ug.sdk.luckycat.utils

import android.net.Uri

object UrlUtils {

    /**
     * Appends each entry as an encoded query parameter, keeping the query the url already has.
     */
    fun appendParams(url: String, params: Map<String, String>): String {
        if (params.isEmpty()) {
            return url
        }
        val builder = Uri.parse(url).buildUpon()
        params.forEach { (key, value) -> builder.appendQueryParameter(key, value) }
        return builder.build().toString()
    }
}
