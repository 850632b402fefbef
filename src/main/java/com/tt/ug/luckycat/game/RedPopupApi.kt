/*
 * Talks to two endpoints: a GET asking whether a red packet popup should be shown, and a POST
 * marking a message as read by key. requestPopup runs PopupRequestRunnable through TaskExecutor,
 * which parses the reply and posts a PopupResult to the PopupCallback on the main thread via the
 * main-looper handler. markMessageRead runs PopupReportRunnable, whose outcome is only logged and
 * never reaches a caller.
 */
package com.tt.ug.luckycat.game

import android.os.Handler
import android.os.Looper
import com.bytedance.ug.sdk.luckycat.utils.Logger
import com.bytedance.ug.sdk.luckycat.utils.UrlUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * 实时检测是否要弹弹窗
 */
object RedPopupApi {

    private const val TAG = "RedPopupApi"

    private const val POPUP_PATH = "/luckycat/open/v1/task/redpack_popup"
    private const val READ_PATH = "/luckycat/open/v1/message/read"

    /**
     * One main-looper handler shared by all requests, so every onResult call runs on the main
     * thread.
     */
    private var mainHandler = Handler(Looper.getMainLooper())

    fun requestPopup(
        urlParams: MutableMap<String, String>, callback: PopupCallback
    ) {
        TaskExecutor.execute(PopupRequestRunnable(urlParams, callback))
    }

    /**
     * Returns at once; the key is sent as the JSON body {"key": key}, and nothing is returned or
     * called back.
     */
    fun markMessageRead(
        urlParams: MutableMap<String, String>,
        key: String
    ) {
        TaskExecutor.execute(PopupReportRunnable(key, urlParams))
    }

    /**
     * callback is public so that the nested runnables, which are not inner classes, can reach it
     * through the request they hold.
     */
    class PopupRequestRunnable(
        private val urlParams: MutableMap<String, String>,
        val callback: PopupCallback
    ) : Runnable {
        override fun run() {
            val cfgMgr = ConfigManager.getInstance()
            val response = cfgMgr.executeGet(
                20480,
                UrlUtils.appendParams(
                    StringBuilder().append(cfgMgr.getApiHost()).append(POPUP_PATH).toString(),
                    urlParams
                )
            )
            // A missing or empty reply yields a PopupResult holding only CODE_ILLEGAL_RESPONSE and
            // is reported as -1 with "unknown".
            if (response == null || response.content.isEmpty()) {
                mainHandler.post {
                    callback.onResult(
                        PopupResult(
                            ServerRequest.CODE_ILLEGAL_RESPONSE
                        )
                    )
                }
                ActionReporter.reportPopupResult(-1, "unknown")
                return
            }

            // A body that is not JSON reads as an object without keys.
            val jsonObject = try {
                JSONObject(response.content)
            } catch (e: JSONException) {
                JSONObject()
            }

            // err_no and err_tips must both be present; otherwise the reply is handled like an
            // empty one.
            if (!jsonObject.has("err_no") || !jsonObject.has("err_tips")) {
                mainHandler.post {
                    callback.onResult(
                        PopupResult(
                            ServerRequest.CODE_ILLEGAL_RESPONSE
                        )
                    )
                }
                ActionReporter.reportPopupResult(-1, "unknown")
                return
            }

            val errCode = jsonObject.optInt("err_no")
            val errTips = jsonObject.optString("err_tips")
            val data = jsonObject.optJSONObject("data")
            // The branch is chosen by the presence of a data object alone; err_no is only passed
            // along as the result code.
            if (data != null) {
                val isPop = data.optBoolean("is_pop")

                val popupObj = data.optJSONObject("pop")

                val is_post_login = !data.optBoolean("is_post_login")
                val key: String = data.optString("key") ?: ""

                val display_title = popupObj?.optString("display_title") ?: ""
                val display_unit = popupObj?.optString("display_unit") ?: ""
                val display_tag = popupObj?.optString("display_tag") ?: ""
                val display_open_icon_url =
                    popupObj?.optString("display_open_icon_url") ?: ""
                // Without a pop object every display string is empty and amount is 8, while a pop
                // object that lacks amount gives 0.
                val amount = popupObj?.optInt("amount") ?: 8

                mainHandler.post(
                    PopupSuccessRunnable(
                        errCode,
                        isPop,
                        amount,
                        is_post_login,
                        display_title,
                        display_unit,
                        display_tag,
                        display_open_icon_url,
                        key,
                        this@PopupRequestRunnable
                    )
                )

                ActionReporter.reportPopupResult(0, "")
            } else {
                // This path posts the bare code and makes no ActionReporter call.
                mainHandler.post(PopupEmptyRunnable(errCode, this@PopupRequestRunnable))
            }

        }

        /**
         * Result holding only a code, used when the reply had no data object.
         */
        class PopupEmptyRunnable(
            private val code: Int, private val request: PopupRequestRunnable
        ) : Runnable {
            override fun run() {
                request.callback.onResult(
                    PopupResult(
                        code
                    )
                )
            }
        }

        /**
         * Carries the parsed popup fields to the main thread and wraps them, in PopupResult's
         * constructor order, for the callback.
         */
        class PopupSuccessRunnable(
            private val code: Int,
            private val isPop: Boolean,
            private val amount: Int,
            private val is_post_login: Boolean,
            private val display_title: String,
            private val display_unit: String,
            private val display_tag: String,
            private val display_open_icon_url: String,
            private val key: String,
            private val request: PopupRequestRunnable
        ) : Runnable {
            override fun run() {
                request.callback.onResult(
                    PopupResult(
                        code,
                        isPop,
                        amount,
                        is_post_login,
                        display_title,
                        display_unit,
                        display_tag,
                        display_open_icon_url,
                        key
                    )
                )
            }
        }
    }

    /**
     * Posts the read mark for one key; the reply's data.success is only written to the log.
     */
    class PopupReportRunnable(
        private val key: String,
        private val urlParams: MutableMap<String, String>
    ) : Runnable {
        override fun run() {
            val body = JSONObject()
            body.put("key", key)

            val cfgMgr = ConfigManager.getInstance()
            val response = cfgMgr.executePost(
                20480,
                UrlUtils.appendParams(
                    StringBuilder().append(cfgMgr.getApiHost()).append(READ_PATH).toString(),
                    urlParams
                ),
                body
            )
            // A failed, empty or non-JSON response is dropped without any callback or report.
            if (response == null || response.content.isEmpty()) {
                return
            }
            val jsonObject = try {
                JSONObject(response.content)
            } catch (e: JSONException) {
                return
            }
            if (jsonObject.has("data")) {
                val data = jsonObject.optJSONObject("data")
                // A data value that is not an object logs success as false.
                val success = data?.optBoolean("success") ?: false
                Logger.d(TAG, "popup report success? $success")
            }
        }
    }
}
