/*
 * Sends a POST to the task-done red packet endpoint and turns its JSON reply into either a
 * RedDoneResult or a failure for a DoneCallback. requestDone hands a DoneRequestRunnable to
 * TaskExecutor. The runnable makes the request, checks the reply and reads its fields, then posts
 * DoneSuccessRunnable, DoneErrorRunnable or a lambda calling onFailed to the main-looper handler,
 * so the callback always runs on the main thread. Each return path of the runnable also calls
 * ActionReporter.reportDoneResult once, on the thread that ran the request, apart from the posted
 * callback.
 */
package com.tt.ug.luckycat.game

import android.os.Handler
import android.os.Looper
import com.bytedance.ug.sdk.luckycat.utils.Logger
import com.bytedance.ug.sdk.luckycat.utils.UrlUtils
import org.json.JSONException
import org.json.JSONObject

object RedDoneApi {

    private const val PATH = "/luckycat/open/v1/task/done/redpack_popup"

    private val TAG = "RedDoneApi"

    /**
     * Bound to the main looper, so everything posted through it runs on the main thread; one
     * handler is shared by every request.
     */
    private var mainHandler = Handler(Looper.getMainLooper())

    /**
     * Returns at once and the result arrives later through callback; urlParams go to
     * UrlUtils.appendParams together with the API host and PATH to build the request URL.
     */
    fun requestDone(urlParams: MutableMap<String, String>, callback: DoneCallback<RedDoneResult>) {
        TaskExecutor.execute(DoneRequestRunnable(urlParams, callback))
    }

    /**
     * callback is public so that the nested success and error runnables, which are not inner
     * classes, can reach it through the request reference they hold.
     */
    class DoneRequestRunnable(
        private val urlParams: MutableMap<String, String>,
        val callback: DoneCallback<RedDoneResult>
    ) : Runnable {

        override fun run() {

            val cfgMgr = ConfigManager.getInstance()

            // The request body is an empty JSON object; only the URL carries the caller's
            // parameters.
            val response = cfgMgr.executePost(
                20480,
                UrlUtils.appendParams(StringBuilder().append(cfgMgr.getApiHost()).append(PATH).toString(), urlParams),
                JSONObject()
            )

            // A missing or empty reply fails with CODE_ILLEGAL_RESPONSE and null tips, and is
            // reported as -1 with "unknown".
            if (response == null || response.content.isEmpty()) {
                mainHandler.post {
                    callback.onFailed(ServerRequest.CODE_ILLEGAL_RESPONSE, null)
                }

                ActionReporter.reportDoneResult(-1, "unknown")
                return
            }

            // A body that is not JSON reads as an object without keys.
            val jsonObject = try {
                JSONObject(response.content)
            } catch (e: JSONException) {
                JSONObject()
            }

            // Both keys must be present, so a reply such as {"err_no":0} without err_tips counts
            // as illegal, just like unparsable text.
            if (!jsonObject.has("err_no") || !jsonObject.has("err_tips")) {
                mainHandler.post {
                    callback.onFailed(ServerRequest.CODE_ILLEGAL_RESPONSE, null)
                }

                ActionReporter.reportDoneResult(-1, "unknown")
                return
            }

            val errNo = jsonObject.optInt("err_no")
            val errTips = jsonObject.optString("err_tips")

            Logger.d(TAG, "RedPacketApi: errCode = " + errNo + ", errTips = " + errTips)

            // Only err_no 0 counts as success; any other value goes to DoneErrorRunnable with the
            // server's own tips.
            if (errNo == 0) {
                val dataObj = jsonObject.optJSONObject("data")

                Logger.d(TAG, "RedPacketApi: data is \n$dataObj")

                if (dataObj != null) {

                    // Fields missing from data fall back to org.json defaults: 0 for ints, false
                    // for booleans and an empty string for strings.
                    val reward_no = dataObj.optInt("reward_no")
                    val reward_tips = dataObj.optString("reward_tips")
                    val reward_type = dataObj.optString("reward_type")
                    val reward_amount = dataObj.optInt("reward_amount")

                    val is_ad = dataObj.optBoolean("is_ad")

                    val adObj = dataObj.optJSONObject("ad")
                    // With no ad object the amount defaults to 100, but an ad object that lacks
                    // amount gives 0, because optInt falls back to 0.
                    val ad_amount = adObj?.optInt("amount") ?: 100
                    // ad_rit and ad_task_key stay null when there is no ad object;
                    // DoneSuccessRunnable later turns them into 0 and an empty string.
                    val ad_rit = adObj?.optInt("rit")
                    val ad_task_key: String? = adObj?.optString("ad_task_key")
                    var ad_display_btn: String = adObj?.optString("display_btn") ?: ""
                    var ad_display_tag: String = adObj?.optString("display_tag") ?: ""
                    val display_title_first = dataObj.optString("display_title_first") ?: ""
                    val display_title_second = dataObj.optString("display_title_second") ?: ""

                    val btmObj = dataObj.optJSONObject("btm")
                    val btm_display_btn = btmObj?.optString("display_btn") ?: ""
                    val btm_scheme = btmObj?.optString("schema") ?: ""

                    val withdrawObj = dataObj.optJSONObject("withdraw")
                    val withdraw_display_title: String = withdrawObj?.optString("display_title") ?: ""
                    // a withdraw title replaces the ad button text and clears the ad tag
                    if (withdraw_display_title.isNotEmpty()) {
                        ad_display_btn = withdraw_display_title
                        ad_display_tag = ""
                    }
                    val withdraw_display_btn: String = withdrawObj?.optString("display_btn") ?: ""

                    // take_cash_list
                    var taskKey1 = ""
                    var cashAmount1 = 0

                    var taskKey2 = ""
                    var cashAmount2 = 0

                    val take_cash_list = dataObj.optJSONArray("take_cash_list")
                    if (take_cash_list != null) {
                        Logger.d(TAG, "take_cash_list: $take_cash_list")

                        val indexLen = take_cash_list.length()
                        // Only the first two entries are read: index 0 fills taskKey1 and
                        // cashAmount1, index 1 fills taskKey2 and cashAmount2, and later entries
                        // are skipped. An entry that is not an object leaves its pair at "" and 0,
                        // so a one-item list yields taskKey2 "" and cashAmount2 0.
                        for (i in (0 until indexLen)) {
                            when (i) {
                                0 -> {
                                    val item0 = take_cash_list.optJSONObject(0)
                                    item0?.let {
                                        taskKey1 = it.optString("task_key")
                                        cashAmount1 = it.optInt("cash_amount")
                                    }
                                }

                                1 -> {
                                    val item1 = take_cash_list.optJSONObject(1)
                                    item1?.let {
                                        taskKey2 = it.optString("task_key")
                                        cashAmount2 = it.optInt("cash_amount")
                                    }
                                }
                            }
                        }
                    }

                    // Unlike the other ints, take_cash_type defaults to 1 when the key is missing.
                    val take_cash_type = dataObj.optInt("take_cash_type", 1)

                    // The withdraw rit is 0 both when there is no withdraw object and when that
                    // object has no rit.
                    val rit = withdrawObj?.optInt("rit") ?: 0

                    // Arguments are positional and must follow DoneSuccessRunnable's constructor;
                    // many neighbours share a type, so a swapped pair would still compile.
                    mainHandler.post(
                        DoneSuccessRunnable(
                            reward_no,
                            reward_tips,
                            reward_type,
                            reward_amount,
                            is_ad,
                            ad_amount,
                            ad_rit,
                            ad_task_key,
                            ad_display_btn,
                            ad_display_tag,
                            display_title_first,
                            display_title_second,
                            btm_display_btn,
                            btm_scheme,
                            withdraw_display_btn,
                            taskKey1,
                            cashAmount1,
                            taskKey2,
                            cashAmount2,
                            take_cash_type,
                            rit,
                            this@DoneRequestRunnable
                        )
                    )

                    // Reports errNo, which is 0 on this path, with empty tips.
                    ActionReporter.reportDoneResult(errNo, "")
                } else {
                    // Success without data is handled like an empty response.
                    mainHandler.post {
                        callback.onFailed(ServerRequest.CODE_ILLEGAL_RESPONSE, null)
                    }

                    ActionReporter.reportDoneResult(-1, "unknown")
                }
            } else {
                mainHandler.post(DoneErrorRunnable(errNo, errTips, this))

                // The report carries the server's own code and tips.
                ActionReporter.reportDoneResult(errNo, errTips)
            }
        }


        /**
         * Delivers a server error to the request's callback on the main thread, passing err_no and
         * err_tips unchanged.
         */
        class DoneErrorRunnable(
            private val errNo: Int,
            private val errTips: String,
            private val request: DoneRequestRunnable
        ) : Runnable {
            override fun run() {
                request.callback.onFailed(errNo, errTips)
            }
        }

        /**
         * Carries the parsed fields to the main thread and builds the RedDoneResult there; the two
         * nullable ad values get their defaults only at this point.
         */
        class DoneSuccessRunnable(
            private val rewardNo: Int,
            private val rewardTips: String,
            private val rewardType: String,
            private val rewardAmount: Int,
            private val isAd: Boolean,
            private val amount: Int,
            private val rit: Int?,
            private val adTaskKey: String?,
            private val adBtn: String,
            private val adTag: String,
            private val displayTitleFirst: String,
            private val displayTitleSecond: String,
            private val btmBtn: String,
            private val btmSchema: String,
            private val withdrawBtn: String,

            // take_cash_list
            private val taskKey1: String,
            private val cash1: Int,
            private val taskKey2: String,
            private val cash2: Int,
            private val takeCashType: Int,
            private val withdrawRit: Int,

            private val request: DoneRequestRunnable
        ) : Runnable {
            override fun run() {
                // Arguments follow RedDoneResult's constructor order positionally.
                val result = RedDoneResult(
                    rewardNo,
                    rewardTips,
                    rewardType,
                    rewardAmount,
                    isAd,
                    amount,
                    rit ?: 0,
                    adTaskKey ?: "",
                    adBtn,
                    adTag,
                    displayTitleFirst,
                    displayTitleSecond,
                    btmBtn,
                    btmSchema,
                    withdrawBtn,
                    taskKey1,
                    cash1,
                    taskKey2,
                    cash2,
                    takeCashType,
                    withdrawRit
                )
                request.callback.onSuccess(result)
            }
        }
    }
}
