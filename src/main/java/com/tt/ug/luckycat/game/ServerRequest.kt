/*
 * get and post both lead into send, which builds the URL from ConfigManager's host, runs the
 * blocking call on TaskExecutor, parses the body as JSON and posts the outcome to the main looper.
 */
package com.tt.ug.luckycat.game

import android.os.Handler
import android.os.Looper
import com.bytedance.ug.sdk.luckycat.utils.UrlUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * One request to the reward server, off the main thread. The answer's "data" reaches onResult on
 * the main thread with code 0; a server error with its err_no and err_tips; a failed or malformed
 * answer with 90002.
 */
object ServerRequest {

    /**
     * Used for every failure that has no server err_no.
     */
    const val CODE_ILLEGAL_RESPONSE = 90002

    private val mainHandler = Handler(Looper.getMainLooper())

    fun get(path: String, urlParams: Map<String, String>, onResult: (data: JSONObject?, errCode: Int, errMsg: String) -> Unit) {
        send(path, null, urlParams, onResult)
    }

    fun post(
        path: String,
        body: JSONObject,
        urlParams: Map<String, String>,
        onResult: (data: JSONObject?, errCode: Int, errMsg: String) -> Unit
    ) {
        send(path, body, urlParams, onResult)
    }

    private fun send(
        path: String,
        body: JSONObject?,
        urlParams: Map<String, String>,
        onResult: (data: JSONObject?, errCode: Int, errMsg: String) -> Unit
    ) {
        TaskExecutor.execute {
            val cfgMgr = ConfigManager.getInstance()
            val url = UrlUtils.appendParams(cfgMgr.getApiHost() + path, urlParams)
            // Bodies are cut at 20480 bytes, so a longer answer is truncated, fails to parse and
            // reports 90002.
            val response = if (body == null) cfgMgr.executeGet(20480, url) else cfgMgr.executePost(20480, url, body)
            val json = try {
                // A null response, an empty body and unparsable text all become null here.
                response?.content?.takeIf { it.isNotEmpty() }?.let { JSONObject(it) }
            } catch (e: JSONException) {
                null
            }
            mainHandler.post {
                // Because a success with no data object still gets an empty JSONObject, data is
                // non-null exactly when errCode is 0.
                when {
                    // Valid JSON without err_no still counts as illegal.
                    json == null || !json.has("err_no") -> onResult(null, CODE_ILLEGAL_RESPONSE, "response illegal")
                    json.optInt("err_no") != 0 -> onResult(null, json.optInt("err_no"), json.optString("err_tips"))
                    else -> onResult(json.optJSONObject("data") ?: JSONObject(), 0, "")
                }
            }
        }
    }
}
