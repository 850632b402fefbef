/*
 * Drives the sign-in reward flow from a schema. signinDonePre either submits sign-in at once or,
 * when the schema carries ad parameters, first shows RadicalSigninDialog, whose listener later
 * submits sign-in or fetches the sign-in detail. checkSigninStatus runs the status request, caches
 * the response and turns it into a query suffix that uses the same keys signinDonePre reads back.
 * Success callbacks open a SigninDoneDialog and hand it to the IGoRewardCallback, and failures are
 * forwarded to it.
 */
package com.tt.ug.luckycat.game

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.bytedance.ug.sdk.luckycat.api.callback.IGoRewardCallback
import com.bytedance.ug.sdk.luckycat.api.callback.IRequestNetworkCallback
import com.bytedance.ug.sdk.luckycat.utils.Logger
import org.json.JSONObject

object SigninHelper {

    const val TAG = "SigninHelper"
    /**
     * This key and the ones below are read from the status JSON, written into the suffix and
     * parsed back from the schema query, so each name must match across all three.
     */
    private const val KEY_IS_SIGN_IN_COMPLETED = "is_sign_in_completed"

    private const val KEY_IS_AD = "is_ad"
    private const val KEY_RIT = "rit"
    private const val KEY_AD_TASK_KEY = "ad_task_key"
    private const val KEY_AMOUNT = "amount"
    private const val KEY_DISPLAY_BTN = "display_btn"
    private const val KEY_DISPLAY_TOP = "display_top"
    private const val KEY_DISPLAY_MIDDLE = "display_middle"
    private const val KEY_REWARD_TYPE = "reward_type"
    private const val KEY_DISPLAY_BOTTOM = "display_bottom"

    /**
     * Expects a schema that carries the suffix built by SigninStatusCallback. An exception thrown
     * inside the try is only logged, so the callback then gets neither onSuccess nor onFail.
     */
    fun signinDonePre(context: Context, schema: String, callback: IGoRewardCallback) {
        Logger.d(TAG, "signinDonePre start $schema")
        val uri = Uri.parse(schema)
        try {
            // Android reads any value other than false or 0 as true, and a missing key gives
            // false. A completed sign-in skips the ad dialog entirely.
            if (uri.getBooleanQueryParameter(KEY_IS_SIGN_IN_COMPLETED, false)) {
                submitSignin(context, callback)
                return
            }
            val isAd = uri.getQueryParameter(KEY_IS_AD)
            // A missing or empty rit yields 0. A non-numeric value throws from toInt and ends in
            // the catch.
            val rit = if (!TextUtils.isEmpty(uri.getQueryParameter(KEY_RIT))) uri.getQueryParameter(KEY_RIT)?.toInt() ?: 0 else 0
            val adTaskKey = uri.getQueryParameter(KEY_AD_TASK_KEY)
            // is_ad is only checked for presence, not for its value, so the 0 written by the
            // suffix still passes. For example, rit=0 or an empty ad_task_key falls back to a
            // plain sign-in.
            if (TextUtils.isEmpty(isAd) || rit == 0 || TextUtils.isEmpty(adTaskKey)) {
                submitSignin(context, callback)
                return
            }
            // Optional texts default to empty strings. amount stays a string here, although the
            // suffix wrote it from an int.
            val radicalSigninModel = RadicalSigninModel(
                rit,
                adTaskKey ?: "",
                uri.getQueryParameter(KEY_AMOUNT) ?: "",
                uri.getQueryParameter(KEY_DISPLAY_BTN) ?: "",
                uri.getQueryParameter(KEY_DISPLAY_TOP) ?: "",
                uri.getQueryParameter(KEY_DISPLAY_MIDDLE) ?: "",
                uri.getQueryParameter(KEY_REWARD_TYPE) ?: "",
                uri.getQueryParameter(KEY_DISPLAY_BOTTOM) ?: ""
            )
            showRadicalDialog(context, radicalSigninModel, callback)
        } catch (e: Exception) {
            Logger.e(e.message)
        }
    }

    private fun showRadicalDialog(
        context: Context,
        radicalSigninModel: RadicalSigninModel,
        callback: IGoRewardCallback
    ) {
        // A new dialog is created on each call, and the listener result decides the next step.
        val radicalDialog = RadicalSigninDialog(context)
        radicalDialog.show(radicalSigninModel, RadicalDialogCallback(context, callback))
    }

    private fun submitSignin(context: Context, callback: IGoRewardCallback) {
        // The event is tracked before the request is sent, so it counts attempts rather than
        // successes.
        EventTracker.track("task_done_request", "task_name" to "sign_in", "enter_from" to "go_reward")
        SignInManager.signIn(TaskResultCallback(context, callback))
    }

    private fun showDefaultReward(context: Context, callback: IGoRewardCallback) {
        // Used after a rewarded ad: it fetches the sign-in detail instead of submitting sign-in
        // again, then reaches the same dialog path.
        SignInDetailFetcher.fetchDetail(RewardDoneCallback(context, callback))
    }

    /**
     * Requests the sign-in status and passes whether sign-in is still pending,
     * together with query parameters describing it.
     */
    fun checkSigninStatus(callback: (hasNewSignReward: Boolean, schemaSuffix: String) -> Unit) {
        // The request runs through TaskExecutor, and the lambda is invoked from
        // SigninStatusCallback once a result arrives.
        TaskExecutor.execute(NetworkRequestTask(SigninStatusCallback(callback)))
    }

    class SigninStatusCallback(private val callback: (hasNewSignReward: Boolean, schemaSuffix: String) -> Unit) :
        IRequestNetworkCallback {
        override fun onSuccess(data: JSONObject) {
            // The raw response is cached before any parsing, so it is stored even when no ad data
            // follows.
            SigninStatusCache.getInstance().save(data)
            val isSignCompleted = data.optBoolean(KEY_IS_SIGN_IN_COMPLETED, false)
            // Example: {is_sign_in_completed:false} with no sign_detail gives the suffix
            // "&is_sign_in_completed=false" and invokes callback(true, suffix).
            val builder = StringBuilder().append("&$KEY_IS_SIGN_IN_COMPLETED=$isSignCompleted")
            val signDetailJson = data.optJSONObject("sign_detail")
            if (null != signDetailJson) {
                val isAd = signDetailJson.optBoolean(KEY_IS_AD, false)
                if (isAd) {
                    val adJson = signDetailJson.optJSONObject("ad")
                    if (null != adJson) {
                        // Absent numbers become 0 and absent strings become empty, so a missing
                        // rit later makes signinDonePre choose the plain sign-in.
                        val amount = adJson.optInt(KEY_AMOUNT, 0)
                        val rit = adJson.optInt(KEY_RIT, 0)
                        val adTaskKey = adJson.optString(KEY_AD_TASK_KEY)
                        val displayBtn = adJson.optString(KEY_DISPLAY_BTN)
                        val displayTop = adJson.optString(KEY_DISPLAY_TOP)
                        val displayMiddle = adJson.optString(KEY_DISPLAY_MIDDLE)
                        val displayBottom = adJson.optString(KEY_DISPLAY_BOTTOM)
                        val rewardType = adJson.optString(KEY_REWARD_TYPE)
                        // The ad keys are appended only when sign_detail.is_ad is true and an ad
                        // object exists. Otherwise the suffix holds just the completion flag. The
                        // texts are encoded, so "&", "#", "+" or "%" in them read back unchanged.
                        builder.append("&$KEY_IS_AD=0")
                            .append("&$KEY_AMOUNT=$amount")
                            .append("&$KEY_AD_TASK_KEY=${Uri.encode(adTaskKey)}")
                            .append("&$KEY_RIT=$rit")
                            .append("&$KEY_DISPLAY_BTN=${Uri.encode(displayBtn)}")
                            .append("&$KEY_DISPLAY_TOP=${Uri.encode(displayTop)}")
                            .append("&$KEY_DISPLAY_MIDDLE=${Uri.encode(displayMiddle)}")
                            .append("&$KEY_REWARD_TYPE=${Uri.encode(rewardType)}")
                            .append("&$KEY_DISPLAY_BOTTOM=${Uri.encode(displayBottom)}")
                    }
                }
            }
            // The first argument is true while sign-in has not been completed.
            callback.invoke(!isSignCompleted, builder.toString())
            Logger.d(TAG, "checkSigninStatus success $builder")
        }

        override fun onFailed(errorCode: Int, errMsg: String) {
            // A failed request reports no pending reward and an empty suffix.
            callback.invoke(false, "")
            Logger.d(TAG, "checkSigninStatus onFailed $errorCode $errMsg")
        }
    }

    /**
     * Receives the result of SignInManager.signIn issued by submitSignin.
     */
    class TaskResultCallback(private val context: Context, private val callback: IGoRewardCallback) : RewardCallback {


        override fun onFail(code: Int, msg: String?) {
            callback.onFail(code, msg)
            // Only this callback tracks failures, while RewardDoneCallback forwards them
            // untracked.
            EventTracker.track("do_task_fail", "task_name" to "sign_in", "code" to code)

        }

        override fun onSuccess(model: SigninModel) {
            val signinDoneDialog = SigninDoneDialog(context)
            // Only status 0 logs do_task_done, and other statuses still open the dialog.
            if (model.status == 0) {
                ConfigManager.getInstance().onAppLogEvent("do_task_done", JSONObject().apply {
                    this.put("task_name", "sign_in")
                    this.put("source", "client")
                })
            }
            // The caller receives the dialog before bindModel runs on it.
            callback.onSuccess(null, signinDoneDialog)
            signinDoneDialog.bindModel(model)
        }
    }

    /**
     * Receives the detail fetched after a rewarded ad and handles success exactly as
     * TaskResultCallback does.
     */
    class RewardDoneCallback(private val context: Context, private val callback: IGoRewardCallback) :
        RewardCallback {
        override fun onFail(code: Int, msg: String?) {
            callback.onFail(code, msg)
        }

        override fun onSuccess(model: SigninModel) {
            val signinDoneDialog = SigninDoneDialog(context)
            if (model.status == 0) {
                ConfigManager.getInstance().onAppLogEvent("do_task_done", JSONObject().apply {
                    this.put("task_name", "sign_in")
                    this.put("source", "client")
                })
            }
            callback.onSuccess(null, signinDoneDialog)
            signinDoneDialog.bindModel(model)
        }
    }

    /**
     * Maps each RadicalSigninDialog outcome to the next step of the flow.
     */
    class RadicalDialogCallback(private val context: Context, private val callback: IGoRewardCallback) :
        RadicalDialogListener {
        override fun onClose() {
            // Closing the dialog ends the flow as a failure with code -1, and no sign-in is
            // submitted.
            callback.onFail(-1, "radical dialog close")
            Logger.d(TAG, "RadicalSigninDialog onClose")
        }

        override fun onSkip() {
            submitSignin(context, callback)
            Logger.d(TAG, "RadicalSigninDialog onSkip")
        }

        /**
         * An ad failure still submits the plain sign-in, the same as skipping.
         */
        override fun onRewardFail(errno: Int, msg: String?) {
            submitSignin(context, callback)
            Logger.d(TAG, "RadicalSigninDialog onRewardFail")
        }

        override fun onRewardClose(isRewarded: Boolean) {
            // A rewarded close only fetches the detail, and an unrewarded close submits the plain
            // sign-in.
            if (isRewarded) {
                showDefaultReward(context, callback)
            } else {
                submitSignin(context, callback)
            }
            Logger.d(TAG, "RadicalSigninDialog onRewardClose $isRewarded")
        }


    }


}
