/*
 * Shows a sign-in completion dialog that reports the user's continuous sign-in days and, when the
 * bound model allows it, offers a rewarded video for more coins. The constructor sets up the
 * window, the close countdown and a confirm button that plays the video. bindModel then fills
 * every view, may preload the ad or swap the confirm action for a plain dismiss, and shows the
 * dialog. RewardVideoCallback sends verified plays to RewardAdHelper.verify, and flags stop a
 * repeat grant of the same kind. show and dismiss report to an optional listener and to
 * EventTracker.
 */
package com.tt.ug.luckycat.game

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.bytedance.ug.luckycat_pangle_sdk.R
import com.bytedance.ug.sdk.luckycat.api.callback.IRewardVideoAdCallback
import com.bytedance.ug.sdk.luckycat.api.callback.RewardData
import com.bytedance.ug.sdk.luckycat.api.model.RewardMoney
import com.bytedance.ug.sdk.luckycat.api.view.IEventListener
import com.bytedance.ug.sdk.luckycat.api.view.IExposeView
import com.bytedance.ug.sdk.luckycat.impl.signin.SigninProgressView
import com.bytedance.ug.sdk.luckycat.impl.widget.CountDownView
import com.bytedance.ug.sdk.luckycat.utils.Logger
import com.bytedance.ug.sdk.luckycat.utils.UIUtils
import org.json.JSONException
import org.json.JSONObject

class SigninDoneDialog(context: Context) : Dialog(context, R.style.pangrowth_luckycat_dialog),
    IExposeView {

    /**
     * Gets "show" and "dismiss" events, each with a null payload, from the overridden show and
     * dismiss.
     */
    override var mEventListener: IEventListener? = null
    private var titleView: TextView? = null
    private var subtitleView: TextView? = null
    private var confirmButton: TextView? = null
    private var tagView: TextView? = null
    private var iconView: ImageView? = null
    private var progressView: SigninProgressView? = null
    /**
     * Stays null until bindModel runs; requestRewardAd and requestReward read it with !!, so they
     * throw if an ad plays before binding.
     */
    private var model: SigninModel? = null

    init {
        window?.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

        // Lay the content out behind the status bar.
        window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        // Together with setCancelable(false) below, neither an outside touch nor the back key
        // closes the dialog; only the close view or the confirm button does.
        setCanceledOnTouchOutside(false)
        setContentView(R.layout.pangrowth_luckycat_dialog_signin_done)

        // With a non-Activity context, ownerActivity stays null and is passed as-is to both the ad
        // play and the ad preload.
        if (context is Activity) {
            ownerActivity = context
        }

        initViews()
    }

    private fun initViews() {
        titleView = findViewById(R.id.pangrowth_tv_dialog_signin_done_title)
        subtitleView = findViewById(R.id.pangrowth_tv_dialog_signin_done_subtitle)
        confirmButton = findViewById(R.id.pangrowth_tv_dialog_signin_done_btn)
        tagView = findViewById(R.id.pangrowth_tv_dialog_signin_done_tag)
        progressView = findViewById(R.id.pangrowth_tv_dialog_signin_done_pb)

        findViewById<CountDownView>(R.id.pangrowth_dialog_signin_close)?.setOnClickListener {
            dismiss()
        }

        // A type of 0 skips the countdown; any other type starts it with the configured time, and
        // the flag argument is true only for type 1.
        if (SignInSettings.closeCountDownType() != 0) {
            findViewById<CountDownView>(R.id.pangrowth_dialog_signin_close)?.startCountDown(
                SignInSettings.closeCountDownTime(),
                SignInSettings.closeCountDownType() == 1
            )
        }

        setCancelable(false)
        // This is the default confirm action: play the ad, log the click, then close. bindModel
        // replaces it with a plain dismiss when the reward-again conditions fail.
        confirmButton?.setOnClickListener {
            requestRewardAd()
            ConfigManager.getInstance().onAppLogEvent(
                "inspire_ad_again_click",
                JSONObject().put("task_name", "sign_in")
            )
            dismiss()
        }
    }

    private fun requestRewardAd() {
        // Throws NullPointerException if bindModel has not run yet.
        val model = this.model!!
        val extraJson = JSONObject()
        extraJson.put("task_key", model.getTaskKey())
        extraJson.put("amount", model.getAmount())
        // The same extraJson goes to showRewardVideo and is kept by the callback for verify, so
        // both steps carry the same task key, amount and rit.
        extraJson.put("ad_rit", model.getAdRit().toString())
        extraJson.put("ad_alias_position", "box")

        ConfigManager.getInstance().showRewardVideo(
            ownerActivity,
            model.getAdRit().toString(), extraJson, "sign_in",
            RewardVideoCallback(extraJson)
        )
    }

    fun bindModel(model: SigninModel) {
        this.model = model

        // If title and subtitle are both non-empty, they are joined with a space and colored from
        // the title's length onward. For example, "Day" and "3" give "Day 3", and the span from 3
        // to 5 covers " 3". A title alone is used as-is; with neither, a fixed greeting is used.
        val titleText: CharSequence = if (!model.getTitle().isEmpty() && !model.getSubtitle().isEmpty()) {
            val titleText =
                SpannableString("${model.getTitle()} ${model.getSubtitle()}")
            titleText.setSpan(
                ForegroundColorSpan(Color.parseColor("#FF4242")),
                model.getTitle().length,
                titleText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            titleText
        } else if (!model.getTitle().isEmpty()) {
            model.getTitle()
        } else {
            "恭喜发财"
        }

        // The title is fitted to a width of 260dp with a floor of 16sp. A result of zero or less
        // keeps the current size and shows the fixed greeting instead of the built title.
        TextSizeUtils.fitTextSize(
            titleView?.textSize?.toInt() ?: 0,
            titleText.toString(),
            UIUtils.dip2Px(context, 260F).toInt(),
            UIUtils.sp2px(16F)
        ).let {
            if (it > 0) {
                titleView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, it.toFloat())
                titleView?.text = titleText
            } else {
                titleView?.text = "恭喜发财"
            }
        }

        var confirmText = "好的"
        // All four checks must pass to offer the video. For example, an amount of 0 leaves the
        // text "好的" and makes the button only dismiss.
        if (model.canRewardAgain() && model.getTaskKey().isNotEmpty() && model.getAdRit() != 0 &&
            model.getAmount() > 0
        ) {
            confirmText = "看视频再领最高666金币"
            ConfigManager.getInstance().onAppLogEvent(
                "inspire_ad_again_show",
                JSONObject().put("task_name", "sign_in")
            )
            // Preloads the ad with empty extras and a callback that ignores the result, so the
            // later click can play it.
            requestAgainRewardAd(model)
        } else {
            confirmButton?.setOnClickListener {
                dismiss()
            }
        }

        confirmButton?.text = confirmText

        // The hint replaces confirmText only when it fits 240dp at 12sp or more; otherwise the
        // earlier text stays.
        if (!model.getButtonHint().isEmpty()) {
            TextSizeUtils.fitTextSize(
                confirmButton?.textSize?.toInt() ?: 0,
                model.getButtonHint(),
                UIUtils.dip2Px(context, 240F).toInt(),
                UIUtils.sp2px(12F)
            ).let {
                if (it > 0) {
                    confirmButton?.setTextSize(TypedValue.COMPLEX_UNIT_PX, it.toFloat())
                    confirmButton?.text = model.getButtonHint()
                }
            }
        }

        // The tag becomes visible only when its text fits; otherwise it keeps the visibility set
        // in the layout.
        if (!model.getTagText().isEmpty()) {
            TextSizeUtils.fitTextSize(
                tagView?.textSize?.toInt() ?: 0,
                model.getTagText(),
                UIUtils.dip2Px(context, 100F).toInt(),
                UIUtils.sp2px(8F)
            ).let {
                if (it > 0) {
                    tagView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, it.toFloat())
                    tagView?.text = model.getTagText()
                    tagView?.visibility = View.VISIBLE
                }
            }
        }

        subtitleView?.text = "已连续签到${model.getContinuousDays()}天"
        // Passes one less than the streak, so 3 continuous days give 2.
        progressView?.bindDays(
            model.getProgress(), model.getContinuousDays() - 1
        )

        // bindModel shows the dialog itself, so callers bind once and do not call show separately.
        show()
    }

    private fun requestAgainRewardAd(model: SigninModel) {
        ConfigManager.getInstance().preloadRewardVideo(
            ownerActivity,
            model.getAdRit().toString(), JSONObject(), EmptyRewardCallback()
        )
    }

    override fun show() {
        super.show()
        // The listener is told only after the base class has shown the window.
        mEventListener?.onEvent("show", null)
        EventTracker.track("done_dialog_show", "task_name" to "sign_in")
    }

    override fun dismiss() {
        super.dismiss()
        mEventListener?.onEvent("dismiss", null)
        EventTracker.track("done_dialog_finish", "task_name" to "sign_in")
    }

    class EmptyRewardCallback : IRewardVideoAdCallback {
        override fun onRewardSuccess(rewardData: RewardData) {
        }

        override fun onRewardFail(errorCode: Int, errorMsg: String?, sdkErrorCode: Int) {
        }
    }

    inner class RewardVideoCallback(private val jsonObject: JSONObject) : IRewardVideoAdCallback {
        /**
         * Volatile so that a flag written in a listener callback is seen by whichever thread next
         * calls requestReward.
         */
        @Volatile
        var rewardGranted = false
        @Volatile
        var againRewarded = false

        /**
         * 进行奖励校验
         */
        private fun requestReward(rewardAgain: Boolean) {
            // Each kind of reward is verified again on every success until its own listener sets
            // the matching flag; from then on, repeats of that kind are skipped.
            if (!rewardAgain) {
                //没奖励过，进行第一次奖励
                if (rewardGranted) {
                    return
                }
                RewardAdHelper.verify(
                    model!!.getTaskKey(),
                    jsonObject,
                    false,
                    GrantedRewardListener(),
                )
            } else {
                if (againRewarded) {
                    return
                }
                RewardAdHelper.verify(
                    model!!.getTaskKey(),
                    jsonObject,
                    true,
                    AgainRewardListener(),
                )
            }
        }

        inner class GrantedRewardListener : RewardAdListener {
            override fun onRewardMoney(reward: RewardMoney) {
                rewardGranted = true
            }

            override fun onRewardError(errorCode: Int, errMsg: String) {
            }
        }

        inner class AgainRewardListener : RewardAdListener {
            override fun onRewardMoney(reward: RewardMoney) {
                againRewarded = true
            }

            override fun onRewardError(errorCode: Int, errMsg: String) {
            }
        }

        override fun onRewardSuccess(rewardData: RewardData) {
            // Only result code 2 leads to verification; any other code returns without granting.
            if (rewardData.resultCode != 2) {
                //不校验不发奖励
                return
            }

            // isAwardAgain decides which of the two verify paths and flags is used.
            requestReward(rewardData.isAwardAgain)
        }

        override fun onRewardFail(errorCode: Int, errorMsg: String?, sdkErrorCode: Int) {
            // This JSON is only written to the error log; the user just sees the retry toast.
            val extraJson = JSONObject()
            try {
                extraJson.put("error_code", errorCode)
                extraJson.put("error_msg", "start exciting video ad error")
                extraJson.put("detail_error_sdk", sdkErrorCode)
                extraJson.put("detail_error_msg", errorMsg)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            ConfigManager.getInstance().showToast(context, "播放失败，请稍后重试")
            Logger.e(LOG_TAG, "start exciting video ad error, error info = $extraJson")
        }
    }

    companion object {
        const val LOG_TAG = "SigninDoneDialog"
        const val rewardPrefix = "恭喜你获得 "
    }
}
