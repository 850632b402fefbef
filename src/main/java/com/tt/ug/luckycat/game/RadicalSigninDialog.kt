/*
 * Shows a full-screen sign-in dialog that fills its texts from a RadicalSigninModel, logs show and
 * click events through ConfigManager, and can start a reward video ad. show() must be called
 * first, because it stores the ad slot, task key and listener that the click handlers read later.
 * Tapping the video button creates a RewardVideoCallback, which asks RewardAdHelper to verify the
 * first reward result and records the outcome in rewardVerified. The dialog's own close paths all
 * go through the overridden dismiss(), which stops the close-button countdown first.
 */
package com.tt.ug.luckycat.game

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import com.bytedance.ug.luckycat_pangle_sdk.R
import com.bytedance.ug.sdk.luckycat.api.callback.IRewardVideoAdCallback
import com.bytedance.ug.sdk.luckycat.api.callback.RewardData
import com.bytedance.ug.sdk.luckycat.api.model.RewardMoney
import com.bytedance.ug.sdk.luckycat.impl.widget.CountDownView
import com.bytedance.ug.sdk.luckycat.utils.Logger
import org.json.JSONObject

class RadicalSigninDialog(val mContext: Context): Dialog(mContext, R.style.pangrowth_luckycat_dialog) {

    companion object {
        const val TAG = "RadicalSigninDialog"
    }

    /**
     * Ad slot id copied from the model in show() and read by the video button handler.
     */
    private var rit: Int? = null
    private var adTaskKey: String? = null
    /**
     * Listener set in show(); until then the close and skip taps notify no one.
     */
    private var callback: RadicalDialogListener? = null

    /**
     * These window flags let the layout extend under a translucent status bar.
     */
    init {
        window?.run {
            addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            decorView?.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }
        // Outside taps are ignored, so the dialog is closed by its own controls or by the ad
        // callbacks.
        setCanceledOnTouchOutside(false)
        setContentView(R.layout.pangrowth_luckycat_radical_dialog_signin)
        if (mContext is Activity)
            ownerActivity = mContext
        // bindClicks runs after setContentView because its findViewById lookups need the inflated
        // layout.
        bindClicks()

    }

    private fun bindClicks() {
        // The listener hears onClose before dismiss() stops the countdown, and the click is logged
        // after the dialog is gone.
        findViewById<CountDownView>(R.id.iv_close).setOnClickListener {
            callback?.onClose()
            dismiss()
            trackClick("close")
        }
        findViewById<FrameLayout>(R.id.fl_video_btn).setOnClickListener {
            trackClick("ad")
            val ritValue = rit
            // The model's rit is null before show(), and 0 counts as no ad slot.
            if (ritValue == null || ritValue == 0 || TextUtils.isEmpty(adTaskKey)) return@setOnClickListener
            showAd(ritValue.toString(), adTaskKey ?: "")
        }
        findViewById<TextView>(R.id.tittle_msg).setOnClickListener {
            trackClick("little")
            callback?.onSkip()
            dismiss()
        }
    }

    /**
     * The same extra object carrying ad_rit goes to the ad call and to the callback, which passes
     * it on to RewardAdHelper.verify.
     */
    private fun showAd(rit: String, taskKey: String) {
        val extra = JSONObject().apply {
            put("ad_rit", rit)
        }
        // Each tap starts a fresh ad with a new RewardVideoCallback, so its one-shot flags start
        // cleared.
        ConfigManager.getInstance().showRewardVideo(mContext, rit, extra, "sign_in", RewardVideoCallback(taskKey, extra))
    }

    /**
     * Logs the show event, sets up the close countdown from SignInSettings, replaces each text
     * only when the model's value is non-empty, then stores the ad data and listener before
     * showing the window.
     */
    fun show(radicalSigninModel: RadicalSigninModel, callback: RadicalDialogListener){
        reportShow()
        // mode 0 leaves the close countdown untouched, mode 1 makes it clickable
        if (SignInSettings.closeCountDownType() != 0) {
            findViewById<CountDownView>(R.id.iv_close).startCountDown(
                    SignInSettings.closeCountDownTime(),
                    SignInSettings.closeCountDownType() == 1
            )
        }
        if (radicalSigninModel.displayTop.isNotEmpty()) {
            findViewById<TextView>(R.id.title_top).text = radicalSigninModel.displayTop
        }
        if (radicalSigninModel.displayMiddle.isNotEmpty()) {
            findViewById<TextView>(R.id.title_middle).text = radicalSigninModel.displayMiddle
        }
        if (radicalSigninModel.displayBtn.isNotEmpty()) {
            findViewById<TextView>(R.id.title_btn).text = radicalSigninModel.displayBtn
        }
        // Only "gold" and "rmb" change the reward unit label; any other rewardType keeps the
        // layout's text.
        when (radicalSigninModel.rewardType) {
            "gold" -> {
                findViewById<TextView>(R.id.tv_gold).text = "金币"
            }
            "rmb" -> {
                findViewById<TextView>(R.id.tv_gold).text = "现金"
            }
        }
        // A non-empty amount is shown as given, a decimal too. "0" keeps the layout's default text.
        if (radicalSigninModel.amount.isNotEmpty() && radicalSigninModel.amount.toDoubleOrNull() != 0.0) {
            findViewById<TextView>(R.id.tv_max).text = radicalSigninModel.amount
        }
        if (radicalSigninModel.displayBottom.isNotEmpty()) {
            findViewById<TextView>(R.id.tittle_msg).text = radicalSigninModel.displayBottom
        }
        // These are stored after the views are filled, so the click handlers see this model's ad
        // slot and key.
        rit = radicalSigninModel.rit
        adTaskKey = radicalSigninModel.adTaskKey
        this.callback = callback
        super.show()
    }

    /**
     * Logs radical_task_click with the tapped zone: "close", "ad" or "little" for the bottom
     * message.
     */
    private fun trackClick(zone: String?) {
        val json = JSONObject().apply {
            put("task_name","sign_in")
            put("click_zone", zone)
            put("source","client")
        }
        ConfigManager.getInstance().onAppLogEvent("radical_task_click", json)
    }

    private fun reportShow() {
        val json = JSONObject().apply {
            put("task_name","sign_in")
            put("source","client")
        }
        ConfigManager.getInstance().onAppLogEvent("radical_task_show", json)
    }

    /**
     * Stops the countdown before the window goes away.
     */
    override fun dismiss() {
        findViewById<CountDownView>(R.id.iv_close).stopCountDown()
        super.dismiss()
    }


    /**
     * Handles the results of one reward video: result code 7 reports the close along with whether
     * the reward was verified, code 2 triggers verification, and a failure closes the dialog.
     */
    inner class RewardVideoCallback(private val taskKey: String,
                                    private val params: JSONObject) : IRewardVideoAdCallback {
        /**
         * Set after the first non-repeat reward result, so verify is requested at most once per
         * ad.
         */
        @Volatile
        var adShown = false
        /**
         * Set by the first repeat reward result; later repeat results then return early.
         */
        @Volatile
        var awardedAgain = false
        /**
         * Set by RewardAwardCallback when verification reports money; if code 7 arrives first,
         * onRewardClose receives false.
         */
        private var rewardVerified = false
        override fun onRewardSuccess(rewardData: RewardData) {
            if (rewardData.resultCode == 7) {
                callback?.onRewardClose(rewardVerified)
                dismiss()
            } else if (rewardData.resultCode == 2) {
                if (rewardData.isAwardAgain) {
                    if (awardedAgain) return
                    awardedAgain = true
                } else {
                    if (adShown) return
                    RewardAdHelper.verify(taskKey, params, false, RewardAwardCallback())
                    adShown = true
                }
            }
        }

        /**
         * The failure is passed on with errorCode and errorMsg, then the dialog is closed.
         */
        override fun onRewardFail(errorCode: Int, errorMsg: String?, sdkErrorCode: Int) {
            Logger.e(TAG, "startExcitingVideoAdV2 error $errorCode, $errorMsg")
            callback?.onRewardFail(errorCode, errorMsg)
            dismiss()
        }

        /**
         * Receives the verify outcome; only success changes state, and errors are just logged.
         */
        inner class RewardAwardCallback : RewardAdListener {
            override fun onRewardMoney(reward: RewardMoney) {
                Logger.i(TAG, "onSuccess")
                rewardVerified = true
            }

            override fun onRewardError(errcode: Int, errMsg: String) {
                Logger.e(TAG, "onFail $errcode $errMsg")
            }

        }
    }
}
