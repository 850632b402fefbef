/*
 * Shows the dialog that follows an opened red packet. It reads a RedDoneResult from the launching
 * intent, shows the money, and picks the main button's action from withdraw eligibility and cash
 * type: start a withdrawal, play a video and then withdraw, offer a bonus video, or show a plain
 * OK. Each exit reports to RedManager through onShow, onClick, onDismiss and onEnd, so the
 * red-packet flow learns how the dialog ended. Withdrawal results come back to
 * RedPacketDoneDialogWithDrawCallback, which tries the backup channel once on failure and
 * otherwise opens the withdraw page. Video results come back to ExcitingVideoAdCallback, which
 * keeps reward state across separate callbacks.
 */
package com.bytedance.ug.sdk.luckycat.impl.red.view

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import com.bytedance.ug.luckycat_pangle_sdk.R
import com.bytedance.ug.sdk.luckycat.api.base.BaseActivity
import com.bytedance.ug.sdk.luckycat.api.callback.IRewardVideoAdCallback
import com.bytedance.ug.sdk.luckycat.api.callback.RewardData
import com.bytedance.ug.sdk.luckycat.api.model.RewardMoney
import com.bytedance.ug.sdk.luckycat.api.redpacket.DialogType
import com.bytedance.ug.sdk.luckycat.api.redpacket.EndStatus
import com.bytedance.ug.sdk.luckycat.api.redpacket.RedManager
import com.bytedance.ug.sdk.luckycat.impl.privacy.PrivacyDialogActivity
import com.bytedance.ug.sdk.luckycat.impl.widget.CountDownView
import com.bytedance.ug.sdk.luckycat.impl.withdraw.view.WithDrawResultDialogActivity
import com.bytedance.ug.sdk.luckycat.utils.Logger
import com.bytedance.ug.sdk.luckycat.utils.UIUtils
import com.tt.ug.luckycat.game.CashTaskUtils
import com.tt.ug.luckycat.game.CashTypes
import com.tt.ug.luckycat.game.ConfigManager
import com.tt.ug.luckycat.game.RedDoneResult
import com.tt.ug.luckycat.game.RedStats
import com.tt.ug.luckycat.game.RewardAdHelper
import com.tt.ug.luckycat.game.RewardAdListener
import com.tt.ug.luckycat.game.SignInSettings
import com.tt.ug.luckycat.game.StackTraceHelper
import com.tt.ug.luckycat.game.TextSizeUtils
import com.tt.ug.luckycat.game.WechatPayHelper
import com.tt.ug.luckycat.game.WithdrawChecker
import com.tt.ug.luckycat.game.WithdrawManager
import com.tt.ug.luckycat.game.WithdrawRequester
import com.tt.ug.luckycat.game.WithdrawStats
import org.json.JSONException
import org.json.JSONObject

class RedPacketDoneDialogActivity : BaseActivity() {

    /**
     * Set by bindModel and read later by click handlers and by ExcitingVideoAdCallback through its
     * activity reference; it stays null when the intent carried no model.
     */
    private var model: RedDoneResult? = null
    /**
     * Kept on the activity rather than in one callback method because the reward (code 2) and the
     * close (code 7) of one take-cash playback arrive in separate onRewardSuccess calls.
     */
    private var adRewarded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pangrowth_luckycat_dialog_red_done)
        setFinishOnTouchOutside(false)

        // No orientation is requested here from API 26 on; below that the dialog is held in
        // portrait.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // A missing extra, or a null intent, ends the flow with STATUS_UNKNOWN and finishes; the
        // listener and countdown setup below still run on the finishing activity.
        val model = intent?.getParcelableExtra<RedDoneResult>("model")
        if (model != null) {
            bindModel(model)
            RedManager.onShow(DialogType.RED_DONE)
        } else {
            RedManager.onEnd(EndStatus.STATUS_UNKNOWN)
            finish()
        }
        // The close button reports the click, finishes, then reports dismiss and ends the flow as
        // a user cancel after a successful reward.
        findViewById<CountDownView>(R.id.pangrowth_dialog_redpacket_done_close)?.setOnClickListener {
            RedManager.onCloseClick(DialogType.RED_DONE)
            finish()
            RedManager.onDismiss(DialogType.RED_DONE)
            RedManager.onEnd(EndStatus.STATUS_REWARD_SUCCESS_USER_CANCEL)
        }

        // Countdown type 0 turns the countdown off; any other type starts it with the configured
        // time, and type 1 passes true as the second argument.
        if (SignInSettings.closeCountDownType() != 0) {
            findViewById<CountDownView>(R.id.pangrowth_dialog_redpacket_done_close)?.let { view ->
                view.startCountDown(SignInSettings.closeCountDownTime(), SignInSettings.closeCountDownType() == 1)
            }
        }
    }

    /**
     * Logged whenever a video button is offered, on both the take-cash path and the reward path,
     * and paired with reportInspireAdAgainClick on tap.
     */
    private fun reportInspireAdAgainShow() {
        val data = JSONObject()
        data.put("task_name", "newbie_redpack")
        ConfigManager.getInstance().onAppLogEvent("inspire_ad_again_show", data)
    }

    private fun reportInspireAdAgainClick() {
        val data = JSONObject()
        data.put("task_name", "newbie_redpack")
        ConfigManager.getInstance().onAppLogEvent("inspire_ad_again_click", data)
    }

    /**
     * Branches on eligibility first: when withdrawal is not allowed, or the cash type is direct,
     * the reward buttons are bound. Example: canWithdraw true, cashType watchVideo, takeCashRit 0
     * gives the reward buttons as well.
     */
    private fun bindModel(model: RedDoneResult) {
        this.model = model
        // Any nonzero titleFlag replaces the layout title with a fixed string; zero keeps the
        // layout text.
        if (model.titleFlag != 0) {
            findViewById<TextView>(R.id.dialog_redpacket_done_title)?.text = "恭喜发财"
        }
        findViewById<TextView>(R.id.pangrowth_dialog_redpacket_done_money_text)?.text = CashTaskUtils.formatMoney(model.money)
        Logger.d(TAG, "model.canWithdraw() = ${WithdrawChecker.canWithdraw(model)}, model taskCashType = ${model.cashType}")
        if (WithdrawChecker.canWithdraw(model)) {
            // backupButtonText is fitted into 240dp with a 12sp floor. A positive size applies that
            // size and shows it. A null or non-positive result keeps the layout size and shows the
            // fixed label.
            val adaptTextSize = TextSizeUtils.fitTextSize(findViewById<TextView>(R.id.pangrowth_dialog_redpacket_done_btn)?.textSize?.toInt() ?: 0, model.backupButtonText,
                    UIUtils.dip2Px(this, 240f).toInt(), UIUtils.sp2px(12f))
            if (adaptTextSize > 0) {
                findViewById<TextView>(R.id.pangrowth_dialog_redpacket_done_btn)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, adaptTextSize.toFloat())
                findViewById<TextView>(R.id.pangrowth_dialog_redpacket_done_btn)?.text = model.backupButtonText
            } else {
                findViewById<TextView>(R.id.pangrowth_dialog_redpacket_done_btn)?.text = "立即提现"
            }
            // The withdraw and alternate cash types share one direct-withdraw button. Show and
            // click events carry path "coin" when the flow came from H5 and "app" otherwise.
            if (model.cashType == CashTypes.withdraw() || model.cashType == CashTypes.alternate()) {
                val data = JSONObject()
                data.put("path", if (RedManager.isFromH5()) "coin" else "app")
                ConfigManager.getInstance().onAppLogEvent("withdraw_new_redpack_show", data)

                // The click passes the model captured by bindModel to takeCashOut, so the
                // withdrawal uses its main amount and type.
                findViewById<TextView>(R.id.pangrowth_dialog_redpacket_done_btn)?.setOnClickListener {
                    val data2 = JSONObject()
                    data2.put("path", if (RedManager.isFromH5()) "coin" else "app")
                    ConfigManager.getInstance().onAppLogEvent("withdraw_new_redpack_click", data2)
                    RedManager.onClick(DialogType.RED_DONE, "withdraw")
                    Logger.d(RedManager.TAG, "done click withdraw")
                    takeCashOut(model)
                }
            } else if (model.cashType == CashTypes.watchVideo()) {
                findViewById<TextView>(R.id.pangrowth_dialog_tag)?.setText(R.string.watching_video_take_cash_out)
                Logger.d(TAG, "start ad video, takeCashRit = ${model.takeCashRit}")
                // A nonzero takeCashRit preloads that placement now, before the click. The click
                // plays the video, finishes the dialog and reports dismiss without an onEnd,
                // unlike the reward-button path.
                if (model.takeCashRit != 0) {
                    reportInspireAdAgainShow()
                    loadRewardVideoAd(model, true)
                    findViewById<TextView>(R.id.pangrowth_dialog_redpacket_done_btn)?.setOnClickListener {
                        RedManager.onClick(DialogType.RED_DONE, "ad")
                        startExcitingVideoAd(true)
                        reportInspireAdAgainClick()
                        finish()
                        RedManager.onDismiss(DialogType.RED_DONE)
                    }
                } else {
                    bindRewardButtons(model)
                }
            } else if (model.cashType == CashTypes.direct()) {
                bindRewardButtons(model)
            }
        } else {
            bindRewardButtons(model)
        }
    }

    /**
     * Chooses the take-cash placement or the ad placement by the flag and preloads it with an
     * empty payload. EmptyRewardVideoCallback drops the preload outcome.
     */
    private fun loadRewardVideoAd(model: RedDoneResult, takeCash: Boolean) {
        val rit = if (!takeCash) {
            model.adRit.toString()
        } else {
            model.takeCashRit.toString()
        }

        val data = JSONObject()
        ConfigManager.getInstance().preloadRewardVideo(this@RedPacketDoneDialogActivity, rit, data, EmptyRewardVideoCallback())
    }

    /**
     * model is assigned in bindModel before any click listener exists, so the !! calls hold when
     * reached from a click. The take-cash button plays the take-cash ad; the reward buttons, also
     * when a watch-video result falls back to them, play the reward ad and verify it.
     */
    private fun startExcitingVideoAd(isTakeCashAfterWatchingVideo: Boolean) {
        // The placement chosen here also goes into the payload as ad_rit, so the show call and
        // later verification name the same placement.
        val rit = if (isTakeCashAfterWatchingVideo) {
            model!!.takeCashRit.toString()
        } else {
            model!!.adRit.toString()
        }
        Logger.d(TAG, "startExcitingVideoAd: isTakeCashAfterWatchingVideo = $isTakeCashAfterWatchingVideo, takeCashRit = $rit")
        // This payload is sent with the show call and also kept by ExcitingVideoAdCallback, which
        // passes it unchanged to RewardAdHelper.verify.
        val data = JSONObject()
        data.put("task_key", model!!.taskKey)
        data.put("amount", model!!.amount)
        data.put("ad_rit", rit)
        data.put("ad_alias_position", "box")
        ConfigManager.getInstance().showRewardVideo(
                this@RedPacketDoneDialogActivity, rit, data, "newbie_redpack",
                ExcitingVideoAdCallback(this@RedPacketDoneDialogActivity, isTakeCashAfterWatchingVideo, data)
        )
    }

    /**
     * Back does nothing. Together with setFinishOnTouchOutside(false), only the close button or
     * the main button can end the dialog.
     */
    override fun onBackPressed() {
    }

    /**
     * Stops the close countdown so it does not keep ticking after the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        findViewById<CountDownView>(R.id.pangrowth_dialog_redpacket_done_close)?.stopCountDown()
    }

    /**
     * Hides the tag and tip, then offers a bonus video or a plain OK. Any server button or tag
     * text is applied only if it fits.
     */
    private fun bindRewardButtons(model: RedDoneResult) {
        findViewById<TextView>(R.id.pangrowth_dialog_tag)?.visibility = View.GONE
        findViewById<TextView>(R.id.pangrowth_dialog_redpacket_done_tip)?.visibility = View.GONE
        var btnText = "好的"
        // All four must hold for the video offer. Example: isAdEnabled true, a non-empty taskKey,
        // nonzero adRit but amount 0 gives the OK button and STATUS_REWARD_SUCCESS_CLICK_OK on
        // tap.
        if (model.isAdEnabled && model.taskKey.isNotEmpty() && model.adRit != 0 && model.amount > 0) {
            btnText = "看视频再领最高666金币"
            reportInspireAdAgainShow()
            // Preloads the ad placement so the video can start on click; the click then finishes
            // the dialog and ends the flow as CLICK_AD before any video result arrives.
            loadRewardVideoAd(model, false)
            findViewById<TextView>(R.id.pangrowth_dialog_redpacket_done_btn)?.setOnClickListener {
                RedManager.onClick(DialogType.RED_DONE, "ad")
                startExcitingVideoAd(false)
                reportInspireAdAgainClick()
                finish()
                RedManager.onDismiss(DialogType.RED_DONE)
                RedManager.onEnd(EndStatus.STATUS_REWARD_SUCCESS_CLICK_AD)
            }
        } else {
            findViewById<TextView>(R.id.pangrowth_dialog_redpacket_done_btn)?.setOnClickListener {
                RedManager.onClick(DialogType.RED_DONE, "ok")
                finish()
                RedManager.onDismiss(DialogType.RED_DONE)
                RedManager.onEnd(EndStatus.STATUS_REWARD_SUCCESS_CLICK_OK)
            }
        }
        findViewById<TextView>(R.id.pangrowth_dialog_redpacket_done_btn)?.text = btnText
        // Unlike backupButtonText in bindModel, a non-positive fit result here keeps the label set
        // just above and the layout text size.
        if (model.buttonText.isNotEmpty()) {
            val textSize = findViewById<TextView>(R.id.pangrowth_dialog_redpacket_done_btn)?.textSize?.toInt() ?: 0
            val adaptTextSize = TextSizeUtils.fitTextSize(textSize, model.buttonText, UIUtils.dip2Px(this, 240f).toInt(), UIUtils.sp2px(12f))
            if (adaptTextSize > 0) {
                findViewById<TextView>(R.id.pangrowth_dialog_redpacket_done_btn)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, adaptTextSize.toFloat())
                findViewById<TextView>(R.id.pangrowth_dialog_redpacket_done_btn)?.text = model.buttonText
            }
        }
        // Tag text is fitted into 100dp with an 8sp floor, and the tag view becomes visible only
        // when a positive size comes back.
        if (model.tagText.isNotEmpty()) {
            val textSize = findViewById<TextView>(R.id.pangrowth_tv_dialog_red_done_tag)?.textSize?.toInt() ?: 0
            val adaptTextSize = TextSizeUtils.fitTextSize(textSize, model.tagText, UIUtils.dip2Px(this, 100f).toInt(), UIUtils.sp2px(8f))
            if (adaptTextSize > 0) {
                findViewById<TextView>(R.id.pangrowth_tv_dialog_red_done_tag)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, adaptTextSize.toFloat())
                findViewById<TextView>(R.id.pangrowth_tv_dialog_red_done_tag)?.text = model.tagText
                findViewById<TextView>(R.id.pangrowth_tv_dialog_red_done_tag)?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * A null model logs a stack trace and starts nothing. Otherwise it records the withdraw start
     * and calls WithdrawManager with the main amount and type. The boolean passed is whether the
     * cash type is watch-video.
     */
    private fun takeCashOut(model: RedDoneResult?) {
        if (model == null) {
            Logger.d(TAG, "mode is null.\n stacktrace = ${StackTraceHelper.stackTrace()}")
            return
        }
        Logger.d(TAG, "takingCashOut: first type = ${model.mainType}, amount = ${model.mainAmount}, second type = ${model.backupKey}, amount = ${model.backupAmount}")
        WithdrawStats.reportWithdrawStart(WithdrawManager.EnterFrom.RED_PACKET)
        RedStats.onTakingCashOut()
        val extra = mutableMapOf<String, String>()
        // The source marker is added only for flows from H5; the same map shape is rebuilt for
        // each backup withdrawal and each verification.
        if (RedManager.isFromH5()) {
            extra["pangrowth_luckycat_source"] = "1"
        }
        // The callback keeps this model, so any fallback can read backupKey and backupAmount
        // without going back to the activity field.
        WithdrawManager.goWithdraw(this, WithdrawManager.EnterFrom.RED_PACKET, model.mainAmount, model.mainType, model.cashType == CashTypes.watchVideo(), extra, RedPacketDoneDialogWithDrawCallback(model))
    }

    /**
     * Shared exit for a not-logged-in result and for failures with no usable backup. The given
     * status goes to stats, but the flow always ends as WITHDRAW_CANCEL_NOT_LOGIN before the
     * withdraw page opens and the dialog finishes.
     */
    private fun onWithdrawCancelNotLogin(status: WithdrawManager.WithdrawResult, type: WithdrawRequester.WithdrawType) {
        WithdrawStats.onResult(WithdrawManager.EnterFrom.RED_PACKET, type, status)
        RedStats.onWithdrawStatus(status)
        RedManager.onEnd(EndStatus.STATUS_REWARD_SUCCESS_WITHDRAW_CANCEL_NOT_LOGIN)
        RedManager.onDismiss(DialogType.RED_DONE)
        WithdrawManager.openWithdrawPage(this@RedPacketDoneDialogActivity)
        finish()
    }

    /**
     * withdrawType is derived from the main type on every call, so it names the main channel even
     * for the backup attempt's result. Example: main WX fails, Alipay is tried with backupKey;
     * when Alipay also fails, withdrawType is still WX and the withdraw page opens.
     */
    inner class RedPacketDoneDialogWithDrawCallback(val model: RedDoneResult) : WithdrawManager.WithdrawCallback {

        override fun onResult(status: WithdrawManager.WithdrawResult) {
            val withdrawType = CashTaskUtils.getPayType(model.mainType)
            Logger.d(TAG, "RedPacketDoneDialogWithDrawCallback: withdrawType = $withdrawType, status = $status")
            when (status) {
                // The result dialog is started with the app context because this activity finishes
                // right after.
                WithdrawManager.WithdrawResult.WITHDRAW_SUCCESS_DIALOG_WX -> {
                    Logger.d(TAG, "withdraw success, status = $status, amount = ${status.getAmount()}")
                    WithdrawStats.onResult(WithdrawManager.EnterFrom.RED_PACKET, withdrawType, status)
                    RedStats.onWithdrawStatus(status)
                    WithDrawResultDialogActivity.start(ConfigManager.getInstance().getAppContext(), status.getAmount(), WithdrawRequester.WithdrawType.WX)
                    RedManager.onDismiss(DialogType.RED_DONE)
                    finish()
                }
                WithdrawManager.WithdrawResult.WITHDRAW_SUCCESS_DIALOG_ALIPAY -> {
                    Logger.d(TAG, "withdraw success, status = $status, amount = ${status.getAmount()}")
                    WithdrawStats.onResult(WithdrawManager.EnterFrom.RED_PACKET, withdrawType, status)
                    RedStats.onWithdrawStatus(status)
                    WithDrawResultDialogActivity.start(ConfigManager.getInstance().getAppContext(), status.getAmount(), WithdrawRequester.WithdrawType.ALIPAY)
                    RedManager.onDismiss(DialogType.RED_DONE)
                    finish()
                }
                WithdrawManager.WithdrawResult.WITHDRAW_CANCEL_NOT_LOGIN -> {
                    Logger.d(TAG, "withdraw failed, WITHDRAW_CANCEL_NOT_LOGIN")
                    onWithdrawCancelNotLogin(status, withdrawType)
                }
                // Every WeChat-side failure, timeout included, is handled alike. The main type
                // decides whether to fall back to Alipay or to give up.
                WithdrawManager.WithdrawResult.WITHDRAW_FAIL_WX,
                WithdrawManager.WithdrawResult.WITHDRAW_WX_AUTH_FAIL,
                WithdrawManager.WithdrawResult.WITHDRAW_WX_NO_INSTALL,
                WithdrawManager.WithdrawResult.WITHDRAW_WX_NO_PARAMS,
                WithdrawManager.WithdrawResult.WITHDRAW_TIMEOUT,
                WithdrawManager.WithdrawResult.WITHDRAW_WX_AUTH_DISAGREE -> {
                    Logger.d(TAG, "wx failed, endStatus = $status, current type = $withdrawType")
                    when (withdrawType) {
                        WithdrawRequester.WithdrawType.WX -> {
                            // An empty backupKey means there is no backup channel, so the flow
                            // goes straight to the withdraw page.
                            if (model.backupKey.isNotEmpty()) {
                                Logger.d(TAG, "Main type is wx, backup success, use alipay.")
                                val extra = mutableMapOf<String, String>()
                                if (RedManager.isFromH5()) {
                                    extra["pangrowth_luckycat_source"] = "1"
                                }
                                // Passing this callback sends the Alipay result back into
                                // onResult, where withdrawType is still WX.
                                WithdrawManager.goWithdrawByAlipay(
                                    this@RedPacketDoneDialogActivity,
                                    WithdrawManager.EnterFrom.RED_PACKET,
                                    model.backupAmount,
                                    model.backupKey,
                                    extra,
                                    this
                                )
                            } else {
                                Logger.d(TAG, "Main type is wx, but backup task key us empty, goto h5.")
                                onWithdrawCancelNotLogin(status, withdrawType)
                            }
                        }
                        WithdrawRequester.WithdrawType.ALIPAY -> {
                            Logger.d(TAG, "Main type is alipay, but backup type failed, goto h5.")
                            onWithdrawCancelNotLogin(status, withdrawType)
                        }
                        else -> {
                            // do nothing
                        }
                    }
                }
                WithdrawManager.WithdrawResult.WITHDRAW_FAIL_ALIPAY -> {
                    Logger.d(TAG, "WITHDRAW_FAIL_ALIPAY, current type = $withdrawType")
                    when (withdrawType) {
                        WithdrawRequester.WithdrawType.WX -> {
                            Logger.d(TAG, "Main type is wx, and alipay also failed, goto h5.")
                            onWithdrawCancelNotLogin(status, withdrawType)
                        }
                        WithdrawRequester.WithdrawType.ALIPAY -> {
                            if (model.backupKey.isNotEmpty()) {
                                Logger.d(TAG, "Main type is alipay, backup success, use wx.")
                                // The WeChat backup first needs privacy consent. A refusal
                                // re-enters onResult as WITHDRAW_WX_AUTH_DISAGREE, which with an
                                // Alipay main type opens the withdraw page.
                                WechatPayHelper.requestAuth(this@RedPacketDoneDialogActivity, object : PrivacyDialogActivity.PrivacyDialogCallback {
                                    override fun onAgreed() {
                                        Logger.d(TAG, "RedPacketDoneDialogActivity:agree")
                                        val extra = mutableMapOf<String, String>()
                                        if (RedManager.isFromH5()) {
                                            extra["pangrowth_luckycat_source"] = "1"
                                        }
                                        // The WeChat attempt reports to this same callback, so its
                                        // failures arrive in the WeChat-failure branch with
                                        // withdrawType ALIPAY and open the withdraw page.
                                        WithdrawManager.goWithdrawByWechat(this@RedPacketDoneDialogActivity,
                                                WithdrawManager.EnterFrom.RED_PACKET, model.backupAmount, model.backupKey,
                                                model.cashType == CashTypes.watchVideo(), extra, this@RedPacketDoneDialogWithDrawCallback)
                                    }

                                    override fun onRejected() {
                                        Logger.d(TAG, "RedPacketDoneDialogActivity:disagree")
                                        this@RedPacketDoneDialogWithDrawCallback.onResult(WithdrawManager.WithdrawResult.WITHDRAW_WX_AUTH_DISAGREE)
                                    }
                                })
                            } else {
                                Logger.d(TAG, "Main type is alipay, but backup task key is empty, goto h5.")
                                onWithdrawCancelNotLogin(status, withdrawType)
                            }
                        }
                        else -> {
                            // do nothing
                        }
                    }
                }
                else -> {
                    // do nothing
                }
            }
        }
    }

    /**
     * Used only for preloading, where the outcome is not acted on.
     */
    private class EmptyRewardVideoCallback : IRewardVideoAdCallback {
        override fun onRewardSuccess(rewardData: RewardData) {
            // do nothing
        }

        override fun onRewardFail(errorCode: Int, errorMsg: String?, sdkErrorCode: Int) {
            // do nothing
        }
    }

    /**
     * One instance per playback. In take-cash mode a withdrawal starts only if code 2 arrived
     * before code 7; a close without it ends the flow as STATUS_FAIL_WATCH_AD_VIDEO. In reward
     * mode each code 2 verifies the reward through RewardAdHelper, with isAwardAgain picking the
     * second-reward request.
     */
    class ExcitingVideoAdCallback(private val activity: RedPacketDoneDialogActivity,
                                  private val takeCashAfterWatching: Boolean,
                                  private val extra: JSONObject) : IRewardVideoAdCallback {
        override fun onRewardSuccess(rewardData: RewardData) {
            Logger.d(TAG, "takingCashAfterWatchingVideo = $takeCashAfterWatching. resultCode = ${rewardData.resultCode}")
            // Result code 2 marks an earned reward, 7 the closing of the ad.
            if (takeCashAfterWatching) {
                if (rewardData.resultCode == 2) {
                    activity.adRewarded = true
                }
                if (rewardData.resultCode == 7) {
                    if (activity.adRewarded) {
                        Logger.d(TAG, "Watching ad video success, goto take cash.")
                        activity.takeCashOut(activity.model)
                        // Cleared after starting the withdrawal, so a later close callback on the
                        // same activity does not start another.
                        activity.adRewarded = false
                    } else {
                        Logger.d(TAG, "Watching ad video: close ad.")
                        RedManager.onEnd(EndStatus.STATUS_FAIL_WATCH_AD_VIDEO)
                    }
                }
                return
            }
            // In reward mode only the reward event matters; close and other codes are ignored.
            if (rewardData.resultCode != 2) {
                return
            }
            // Once a grant of this kind is confirmed, later code-2 callbacks of the same kind skip
            // verification.
            if (!rewardData.isAwardAgain) {
                if (adGranted) {
                    return
                }
                // This local map shadows the constructor's extra: this.extra is the show payload,
                // and the map carries only the H5 source marker.
                val extra = mutableMapOf<String, String>()
                if (RedManager.isFromH5()) {
                    extra["pangrowth_luckycat_source"] = "1"
                }
                RewardAdHelper.verify(activity.model!!.taskKey, this.extra, false, GrantMoneyCallback(this), extra)
            } else {
                if (awardAgainGranted) {
                    return
                }
                val extra = mutableMapOf<String, String>()
                if (RedManager.isFromH5()) {
                    extra["pangrowth_luckycat_source"] = "1"
                }
                RewardAdHelper.verify(activity.model!!.taskKey, this.extra, true, AwardAgainCallback(this), extra)
            }
        }

        /**
         * In take-cash mode a failure also ends the flow; in both modes the error details are only
         * logged and the user sees a toast.
         */
        override fun onRewardFail(errorCode: Int, errorMsg: String?, sdkErrorCode: Int) {
            if (takeCashAfterWatching) {
                RedManager.onEnd(EndStatus.STATUS_REWARD_SUCCESS_CLICK_AD)
            }
            val errorJson = JSONObject()
            try {
                errorJson.put("error_code", errorCode)
                errorJson.put("error_msg", "start exciting video ad error")
                errorJson.put("detail_error_sdk", sdkErrorCode)
                errorJson.put("detail_error_msg", errorMsg)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            ConfigManager.getInstance().showToast(activity, "播放失败，请稍后重试")
            Logger.e(TAG, "start exciting video ad error, error info = $errorJson")
        }

        @Volatile
        var adGranted = false

        @Volatile
        var awardAgainGranted = false

        /**
         * Marks the first reward as granted. An error leaves the flag false, so a later code 2
         * verifies again.
         */
        class GrantMoneyCallback(private val owner: ExcitingVideoAdCallback) : RewardAdListener {
            override fun onRewardMoney(reward: RewardMoney) {
                owner.adGranted = true
            }

            override fun onRewardError(code: Int, errMsg: String) {
                // do nothing
            }
        }

        /**
         * Same role as GrantMoneyCallback for the award-again request, setting awardAgainGranted
         * instead.
         */
        class AwardAgainCallback(private val owner: ExcitingVideoAdCallback) : RewardAdListener {
            override fun onRewardMoney(reward: RewardMoney) {
                owner.awardAgainGranted = true
            }

            override fun onRewardError(code: Int, errMsg: String) {
                // do nothing
            }

        }
    }

    companion object {
        const val TAG = "RedPacketDoneDialogActivity"

        /**
         * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the dialog. Any Throwable from
         * building or starting the intent ends the flow with STATUS_UNKNOWN, and no dialog shows.
         */
        fun start(context: Context, model: RedDoneResult) {
            try {
                val intent = Intent(context, RedPacketDoneDialogActivity::class.java).apply {
                    putExtra("model", model)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            } catch (e: Throwable) {
                RedManager.onEnd(EndStatus.STATUS_UNKNOWN)
            }
        }
    }
}
