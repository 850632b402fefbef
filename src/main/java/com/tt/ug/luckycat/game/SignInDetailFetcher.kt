/*
 * Loads the sign-in detail from the server with a GET inside a TaskExecutor task, checks and
 * parses the JSON reply into a SigninModel, and hands the result to a RewardCallback. Every
 * failure check and the success path post through a Handler on the main looper, so the callback
 * runs on the main thread. Failures detected on the client use code -100 with "response illegal",
 * while server errors pass err_no and err_tips through.
 */
package com.tt.ug.luckycat.game

import android.os.Handler
import android.os.Looper
import java.util.ArrayList
import org.json.JSONException
import org.json.JSONObject

object SignInDetailFetcher {
    private const val SIGN_IN_DETAIL_PATH = "/luckycat/open/v1/task/sign_in_detail"
    private var mainHandler = Handler(Looper.getMainLooper())

    /**
     * Returns at once; the result arrives later through callback.
     */
    fun fetchDetail(callback: RewardCallback) {
        TaskExecutor.execute(SignInDetailTask(callback))
    }

    private class SignInDetailTask(private val callback: RewardCallback) : Runnable {

        override fun run() {
            val response = ConfigManager.getInstance().executeGet(
                20480,
                ConfigManager.getInstance().getApiHost() + SIGN_IN_DETAIL_PATH
            )
            // A null response or an empty body fails before any parsing.
            if (response == null || response.content.isEmpty()) {
                mainHandler.post { callback.onFail(-100, "response illegal") }
                return
            }
            // Unparseable content becomes an empty object, which then fails the err_no check below
            // with -100.
            val jsonObject = try {
                JSONObject(response.content)
            } catch (e: JSONException) {
                JSONObject()
            }
            if (!jsonObject.has("err_no") || !jsonObject.has("err_tips")) {
                mainHandler.post { callback.onFail(-100, "response illegal") }
                return
            }
            val code = jsonObject.optInt("err_no")
            val message = jsonObject.optString("err_tips")
            // Both 0 and 10012 count as success and go on to parse data; the code itself is
            // carried into the model.
            if (code != 0 && code != 10012) {
                mainHandler.post { callback.onFail(code, message) }
                return
            }

            val dataObj = jsonObject.optJSONObject("data")
            if (dataObj == null) {
                mainHandler.post { callback.onFail(-100, "response illegal") }
                return
            }
            val btnTxt = dataObj.optString("display_btn") ?: ""
            val tagTxt = dataObj.optString("display_tag") ?: ""
            val topTxt = dataObj.optString("display_title_first") ?: ""
            val middleTxt = dataObj.optString("display_title_second") ?: ""
            val dayRewards = ArrayList<DayReward>()
            val today = dataObj.optInt("today_day")
            val isAd = dataObj.optBoolean("is_ad")
            val adRewardObj = dataObj.optJSONObject("excitation_ad_reward")
            // The default of 100 applies only when excitation_ad_reward is absent; an object
            // present without reward_amount gives optInt's 0.
            val todayAmount = adRewardObj?.run {
                optInt("reward_amount")
            } ?: 100
            // todayRit stays null when the ad object is absent, and becomes 0 in
            // DetailSuccessRunnable.
            val todayRit = adRewardObj?.run {
                optInt("rit")
            }
            val adTaskKey = adRewardObj?.optString("ad_task_key")
            // Each day_rewards element is cast to JSONObject and only its reward_amount is kept,
            // in array order; a missing array leaves the list empty.
            val rewardJsonArray = dataObj.optJSONArray("day_rewards")
            rewardJsonArray?.let {
                for (index in 0 until it.length()) {
                    val jsonObj = it.get(index) as JSONObject
                    val dayReward = DayReward(jsonObj.optInt("reward_amount"))
                    dayRewards.add(dayReward)
                }
            }
            mainHandler.post(DetailSuccessRunnable(code, dayRewards, today, isAd, todayAmount, todayRit,
                adTaskKey, btnTxt, tagTxt, topTxt, middleTxt, callback))
        }

        /**
         * Carries the parsed values to the main thread and builds the SigninModel there, turning a
         * null rit into 0 and a null adTaskKey into an empty string.
         */
        private class DetailSuccessRunnable(
            private val code: Int,
            private val days: ArrayList<DayReward>,
            private val today: Int,
            private val isAd: Boolean,
            private val todayAmount: Int,
            private val rit: Int?,
            private val adTaskKey: String?,
            private val btnTxt: String,
            private val tagTxt: String,
            private val topTxt: String,
            private val middleTxt: String,
            private val callback: RewardCallback
        ) : Runnable {

            override fun run() {
                callback.onSuccess(
                    SigninModel(
                        code, days, today,
                        isAd, todayAmount, rit
                            ?: 0, adTaskKey ?: "", btnTxt, tagTxt, topTxt, middleTxt
                    )
                )
            }
        }
    }
}
