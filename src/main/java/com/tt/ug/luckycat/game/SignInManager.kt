/*
 * Performs a sign-in request on a background executor and reports the parsed result to a
 * RewardCallback on the main thread. signIn hands a SignInRequest to TaskExecutor. Its run method
 * does a blocking POST to the API host, parses the JSON body and picks one of three outcomes:
 * success, a server error, or a fixed -100 "response illegal" failure. Outcomes are delivered by
 * posting a Runnable to the shared main-looper Handler, so the callback runs on the main thread
 * rather than the worker.
 */
package com.tt.ug.luckycat.game

import android.os.Handler
import android.os.Looper
import org.json.JSONException
import org.json.JSONObject

object SignInManager {
    private const val SIGN_IN_PATH = "/luckycat/open/v1/task/done/sign_in"
    /**
     * Created once in init on the main looper; every result Runnable in this file is posted
     * through it.
     */
    private var mainHandler: Handler

    init {
        mainHandler = Handler(Looper.getMainLooper())
    }

    /**
     * Returns at once; the callback fires later, after the network call and parsing finish.
     */
    fun signIn(callback: RewardCallback) {
        TaskExecutor.execute(SignInRequest(callback))
    }

    private class SignInRequest(private val callback: RewardCallback) : Runnable {

        override fun run() {
            // The request body is an empty JSON object. A null response or an empty body skips all
            // parsing and ends in the -100 failure in the final else branch.
            val netResponse = ConfigManager.getInstance().executePost(20480, ConfigManager.getInstance().getApiHost() + SIGN_IN_PATH, JSONObject())
            if (netResponse != null && netResponse.content.isNotEmpty()) {

                // A body that is not JSON reads as an object without keys: "response illegal".
                val resultObj = try {
                    JSONObject(netResponse.content)
                } catch (e: JSONException) {
                    JSONObject()
                }

                // Both keys must be present; if either one is missing the response counts as
                // illegal (-100), whatever else it contains.
                if (resultObj.has("err_no") && resultObj.has("err_tips")) {
                    val errNo = resultObj.optInt("err_no")
                    val errTips = resultObj.optString("err_tips")
                    // err_no 10012 is handled the same way as 0
                    if (errNo == 0 || errNo == 10012) {
                        val dataObj = resultObj.optJSONObject("data")
                        // A success code without data or without sign_in_detail is also treated as
                        // an illegal response.
                        if (dataObj != null && dataObj.optJSONObject("sign_in_detail") != null) {
                                var isAd = false
                                // The default 100 applies only when excitation_ad_reward is
                                // absent. If that object is present but has no reward_amount,
                                // optInt yields 0, so {"excitation_ad_reward":{}} gives 0, not
                                // 100.
                                var rewardAmount = 100
                                var rewardRit: Int?
                                var rewardAdTaskKey: String?
                                var today = 0
                                val dayRewards = ArrayList<DayReward>()
                                val displayBtn = dataObj.optString("display_btn") ?: ""
                                val displayTag = dataObj.optString("display_tag") ?: ""
                                val displayTitleFirst = dataObj.optString("display_title_first") ?: ""
                                val displayTitleSecond = dataObj.optString("display_title_second") ?: ""

                                val signInDetail = dataObj.optJSONObject("sign_in_detail")
                                signInDetail?.let {
                                    isAd = signInDetail.optBoolean("is_ad")
                                    val excitationAdReward = signInDetail.optJSONObject("excitation_ad_reward")
                                    rewardAmount = excitationAdReward?.optInt("reward_amount") ?: 100
                                    // Stays null when excitation_ad_reward is absent;
                                    // SignInSuccessRunnable later turns a null rit into 0 and a
                                    // null task key into "".
                                    rewardRit = excitationAdReward?.optInt("rit")
                                    rewardAdTaskKey = excitationAdReward?.optString("ad_task_key")
                                    today = signInDetail.optInt("today_day")

                                    val dayRewardsObj = signInDetail.optJSONArray("day_rewards")
                                    dayRewardsObj?.let {
                                        // An empty array gives the range 0..-1, which runs no
                                        // iterations and leaves dayRewards empty. A day without
                                        // reward_amount is recorded as 0.
                                        for (i in 0..dayRewardsObj.length() - 1) {
                                            val dayRewardObj = dayRewardsObj.get(i) as JSONObject
                                            dayRewards.add(DayReward(dayRewardObj.optInt("reward_amount")))
                                        }
                                    }

                                    // Inside let the receiver is unchanged, so this is the
                                    // enclosing SignInRequest, whose callback is used later. errNo
                                    // is passed as the model's code, so a success can carry either
                                    // 0 or 10012.
                                    mainHandler.post(SignInSuccessRunnable(isAd, rewardAmount, rewardRit, rewardAdTaskKey, today, dayRewards, errNo, displayBtn, displayTag, displayTitleFirst, displayTitleSecond, this))
                                }
                        } else {
                            mainHandler.post(
                                object : Runnable {
                                    override fun run() {
                                        callback.onFail(-100, "response illegal")
                                    }
                                }
                            )
                        }
                    } else {
                        // The server's own err_no and err_tips are passed to onFail unchanged.
                        mainHandler.post(
                                SignInErrorRunnable(errNo, errTips, this)
                        )
                    }
                } else {
                    mainHandler.post(
                        object : Runnable {
                            override fun run() {
                                callback.onFail(-100, "response illegal")
                            }
                        }
                    )
                }
            } else {
                mainHandler.post(
                    object : Runnable {
                        override fun run() {
                            callback.onFail(-100, "response illegal")
                        }
                    }

                )
            }
        }

        /**
         * Carries the parsed sign-in fields from the worker thread to the main thread, where they
         * are built into a SigninModel.
         */
        private class SignInSuccessRunnable(private val isAd: Boolean,
                                            private val rewardAmount: Int, private val rit: Int?,
                                            private val adTaskKey: String?,
                                            private val todayDay: Int,
                                            private val dayRewards: ArrayList<DayReward>,
                                            private val code: Int,
                                            private val displayBtn: String,
                                            private val displayTag: String,
                                            private val displayTitleFirst: String,
                                            private val displayTitleSecond: String,
                                            private val request: SignInRequest) : Runnable {
            override fun run() {
                request.callback.onSuccess(SigninModel(code, dayRewards, todayDay, isAd, rewardAmount, rit ?: 0, adTaskKey ?: "", displayBtn, displayTag, displayTitleFirst, displayTitleSecond))
            }
        }

        /**
         * Relays a non-success server code and message to the request's callback on the main
         * thread.
         */
        private class SignInErrorRunnable(private val code: Int, private val message: String, private val request: SignInRequest) : Runnable {
            override fun run() {
                request.callback.onFail(code, message)
            }
        }

    }
}
