package com.bytedance.ug.sdk.luckycat.api.model

import android.net.Uri

/**
 * A page of the SDK to open: a web url or a built-in page type, with its display options.
 */
class SchemaModel private constructor(
    private val url: String,
    private val pageType: Int,
    private val hideBar: Boolean,
    private val hideStatusBar: Boolean,
    private val needEncode: Boolean
) {

    /**
     * The schema a host activity handles, e.g. "luckycat://page?page_type=9&hide_bar=1&hide_status_bar=1".
     * With needEncode the url travels percent-encoded, otherwise as it is.
     */
    fun toSchema(): String {
        val query = StringBuilder()
        if (url.isNotEmpty()) {
            query.append("url=").append(if (needEncode) Uri.encode(url) else url).append('&')
        }
        if (pageType != 0) {
            query.append("page_type=").append(pageType).append('&')
        }
        query.append("hide_bar=").append(if (hideBar) 1 else 0)
        query.append("&hide_status_bar=").append(if (hideStatusBar) 1 else 0)
        return "$SCHEME://${if (url.isNotEmpty()) "webview" else "page"}?$query"
    }

    class Builder {
        private var url = ""
        private var pageType = 0
        private var hideBar = false
        private var hideStatusBar = false
        private var needEncode = false

        fun setUrl(url: String) = apply { this.url = url }

        fun setPageType(pageType: Int) = apply { this.pageType = pageType }

        fun setHideBar(hideBar: Boolean) = apply { this.hideBar = hideBar }

        fun setHideStatusBar(hideStatusBar: Boolean) = apply { this.hideStatusBar = hideStatusBar }

        fun setNeedEncode(needEncode: Boolean) = apply { this.needEncode = needEncode }

        fun build() = SchemaModel(url, pageType, hideBar, hideStatusBar, needEncode)
    }

    companion object {
        private const val SCHEME = "luckycat"
    }
}
