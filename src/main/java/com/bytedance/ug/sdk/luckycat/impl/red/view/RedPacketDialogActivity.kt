/*
 * Shows a full-screen red packet dialog and drives it from opening animation to reward result.
 * onCreate reads a PopupResult extra, and bindModel wires the click handlers, starts the
 * animations and a short sound, and rolls the amount digits. Opening goes through openRedPacket,
 * which logs in first if needed, then through requestReward. requestReward finishes this activity
 * and hands off to a withdraw-result or done dialog, or ends the flow on failure. Closing early
 * fades the packet out into a retain panel, whose buttons either abandon the flow or resume the
 * same open path. Each exit reports to RedManager through onDismiss and, where it ends the flow,
 * onEnd.
 */
package com.bytedance.ug.sdk.luckycat.impl.red.view

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.Keyframe
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.view.animation.PathInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.bytedance.ug.luckycat_pangle_sdk.R
import com.bytedance.ug.sdk.luckycat.api.base.BaseActivity
import com.bytedance.ug.sdk.luckycat.api.callback.ILoginCallback
import com.bytedance.ug.sdk.luckycat.api.redpacket.DialogType
import com.bytedance.ug.sdk.luckycat.api.redpacket.EndStatus
import com.bytedance.ug.sdk.luckycat.api.redpacket.RedManager
import com.bytedance.ug.sdk.luckycat.impl.widget.CountDownView
import com.bytedance.ug.sdk.luckycat.impl.widget.RedReflectView
import com.bytedance.ug.sdk.luckycat.impl.widget.rollingtextview.RollingTextView
import com.bytedance.ug.sdk.luckycat.impl.withdraw.view.WithDrawResultDialogActivity
import com.bytedance.ug.sdk.luckycat.utils.Logger
import com.bytedance.ug.sdk.luckycat.utils.UIUtils
import com.tt.ug.luckycat.game.CashTaskUtils
import com.tt.ug.luckycat.game.ConfigManager
import com.tt.ug.luckycat.game.PopupResult
import com.tt.ug.luckycat.game.RedDoneApi
import com.tt.ug.luckycat.game.RedDoneResult
import com.tt.ug.luckycat.game.RedPopupApi
import com.tt.ug.luckycat.game.RedResultChecker
import com.tt.ug.luckycat.game.RedStats
import com.tt.ug.luckycat.game.RewardTypes
import com.tt.ug.luckycat.game.SchemaRouter
import com.tt.ug.luckycat.game.SignInSettings
import com.tt.ug.luckycat.game.DoneCallback
import com.tt.ug.luckycat.game.TextSizeUtils
import com.tt.ug.luckycat.game.CharStrategyFactory
import com.tt.ug.luckycat.game.WithdrawManager
import com.tt.ug.luckycat.game.WithdrawStats
import com.tt.ug.luckycat.game.WithdrawRequester
import org.json.JSONObject

class RedPacketDialogActivity : BaseActivity() {

    /**
     * Assigned only in onCreate when the extra is present; bindModel, which installs every handler
     * that reaches openRedPacket, runs only in that case, so reads of this field follow the
     * assignment.
     */
    private lateinit var model: PopupResult

    private var mediaPlayer: MediaPlayer? = null
    /**
     * Set on the main thread once the player finishes async preparation; read by the delayed start
     * in bindModel to decide whether to play now or defer.
     */
    private var prepared = false
    /**
     * Set when the delayed start fires before preparation ends; the prepared listener then plays
     * the sound and clears this flag, so the sound starts at most once per player.
     */
    private var playWhenPrepared = false
    /**
     * Kept so openRedPacket can stop the endless pulse of the open button.
     */
    private var openButtonAnimator: Animator? = null

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pangrowth_luckycat_dialog_big_red_packet)
        setFinishOnTouchOutside(false)

        // The portrait lock is requested only below API 26; from 26 on the activity keeps whatever
        // orientation it already has.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        val model = intent?.getParcelableExtra<PopupResult>("model")
        // Without a model nothing is bound and the flow ends as unknown, yet the show event below
        // is still logged in both cases.
        if (model != null) {
            this.model = model
            bindModel(model)
            RedManager.onShow(DialogType.RED_PACKET)
        } else {
            RedManager.onEnd(EndStatus.STATUS_UNKNOWN)
            finish()
        }

        ConfigManager.getInstance().onAppLogEvent("red_packet_show")
    }

    /**
     * The close control starts the fade into the retain panel instead of closing. Opening is
     * reported to RedManager before openRedPacket runs.
     */
    private fun bindClickListeners() {
        findViewById<CountDownView>(R.id.pangrowth_dialog_redpacket_close)?.setOnClickListener {
            ConfigManager.getInstance()
                .onAppLogEvent("new_user_task_close_click", JSONObject().apply {
                    // Every event in this class tags its path as "coin" when RedManager reports an
                    // H5 source and "app" otherwise.
                    put("path", if (RedManager.isFromH5()) "coin" else "app")
                })
            fadeOutRedPacket()
        }
        // A countdown type of 0 leaves the close control without a countdown; the second argument
        // is true only for type 1.
        if (SignInSettings.closeCountDownType() != 0) {
            findViewById<CountDownView>(R.id.pangrowth_dialog_redpacket_close)?.startCountDown(
                SignInSettings.closeCountDownTime(),
                SignInSettings.closeCountDownType() == 1
            )
        }
        findViewById<FrameLayout>(R.id.fl_pangrowth_luckycat_open)?.setOnClickListener {
            RedManager.onClick(DialogType.RED_PACKET, "open")
            openRedPacket()
        }
        bindAbandonButtons()
    }

    /**
     * Wires the retain panel that showRetainDialog reveals. Abandon and the close button end the
     * flow as a user cancel, and continue takes the normal open path.
     */
    private fun bindAbandonButtons() {
        findViewById<TextView>(R.id.pangrowth_abandon_tv)?.setOnClickListener {
            ConfigManager.getInstance()
                .onAppLogEvent("new_user_task_retain_popup_click", JSONObject().apply {
                    put("tab", "close")
                    put("path", if (RedManager.isFromH5()) "coin" else "app")
                })
            // The order matters for observers: close click, then dismiss, then end with
            // STATUS_USER_CANCEL, after the finish request.
            finish()
            RedManager.onCloseClick(DialogType.RED_PACKET)
            RedManager.onDismiss(DialogType.RED_PACKET)
            RedManager.onEnd(EndStatus.STATUS_USER_CANCEL)
        }
        findViewById<TextView>(R.id.pangrowth_continue_tv)?.setOnClickListener {
            ConfigManager.getInstance()
                .onAppLogEvent("new_user_task_retain_popup_click", JSONObject().apply {
                    put("tab", "continue")
                    put("path", if (RedManager.isFromH5()) "coin" else "app")
                })
            RedManager.onClick(DialogType.RED_PACKET, "open")
            openRedPacket()
        }
        findViewById<Button>(R.id.pangrowth_close_btn)?.setOnClickListener {
            ConfigManager.getInstance()
                .onAppLogEvent("new_user_task_retain_popup_close_click", JSONObject().apply {
                    put("path", if (RedManager.isFromH5()) "coin" else "app")
                })
            finish()
            RedManager.onCloseClick(DialogType.RED_PACKET)
            RedManager.onDismiss(DialogType.RED_PACKET)
            RedManager.onEnd(EndStatus.STATUS_USER_CANCEL)
        }
    }

    /**
     * Listeners are cleared first so a second close or open tap cannot start during the 150 ms
     * fade. The packet goes to 20% alpha, is then removed from layout, and the retain panel takes
     * its place.
     */
    private fun fadeOutRedPacket() {
        findViewById<CountDownView>(R.id.pangrowth_dialog_redpacket_close).setOnClickListener(null)
        findViewById<FrameLayout>(R.id.fl_pangrowth_luckycat_open).setOnClickListener(null)
        findViewById<RelativeLayout>(R.id.pangrowth_dialog_redpacket_ll).animate()
            .alpha(0.2f)
            .apply { duration = 150L }
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    findViewById<RelativeLayout>(R.id.pangrowth_dialog_redpacket_ll).visibility =
                        View.GONE
                    showRetainDialog()
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
        // Logged when the fade begins, not when the retain panel actually appears.
        ConfigManager.getInstance().onAppLogEvent("new_user_task_retain_popup_show", JSONObject().apply {
            put("path", if (RedManager.isFromH5()) "coin" else "app")
        })
    }

    /**
     * Starts at 20% alpha, the level the packet faded to, then rises to full over 150 ms so the
     * swap looks continuous.
     */
    private fun showRetainDialog() {
        findViewById<RelativeLayout>(R.id.retain_dialog).alpha = 0.2f
        findViewById<RelativeLayout>(R.id.retain_dialog).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.retain_dialog).animate().alpha(1f).setDuration(150L).start()
    }

    /**
     * Both axes share one keyframe track over 400 ms. Scale rises from 0 to 1.19 at 220 ms,
     * settles to 1.05 at 310 ms and ends at 1.09. The initial scale of 0 hides the packet until
     * the animators start.
     */
    private fun createRedPacketAnimators(): List<Animator> {
        findViewById<RelativeLayout>(R.id.pangrowth_dialog_redpacket_ll).scaleX = 0f
        findViewById<RelativeLayout>(R.id.pangrowth_dialog_redpacket_ll).scaleY = 0f
        val k0 = Keyframe.ofFloat(0f, 0f)
        val k1 = Keyframe.ofFloat(0.55f, 1.19f)
        val k2 = Keyframe.ofFloat(0.775f, 1.05f)
        val k3 = Keyframe.ofFloat(1f, 1.09f)

        return listOf<Animator>(
            ObjectAnimator.ofPropertyValuesHolder(
                findViewById<RelativeLayout>(R.id.pangrowth_dialog_redpacket_ll),
                PropertyValuesHolder.ofKeyframe(View.SCALE_X, k0, k1, k2, k3)
            ).setDuration(400L),
            ObjectAnimator.ofPropertyValuesHolder(
                findViewById<RelativeLayout>(R.id.pangrowth_dialog_redpacket_ll),
                PropertyValuesHolder.ofKeyframe(View.SCALE_Y, k0, k1, k2, k3)
            ).setDuration(400L)
        )
    }

    /**
     * Pulses the open button between 1.33x and 1x, each leg lasting 480 ms and reversing forever.
     * It stops only when cancelled through openButtonAnimator.
     */
    private fun createOpenButtonAnimator(): Animator {
        val squeeze = listOf<Animator>(
            ObjectAnimator.ofFloat(findViewById<FrameLayout>(R.id.fl_pangrowth_luckycat_open), View.SCALE_X, 1.33f, 1f)
                .setDuration(480L).apply {
                    repeatCount = ObjectAnimator.INFINITE
                    repeatMode = ValueAnimator.REVERSE
                },
            ObjectAnimator.ofFloat(findViewById<FrameLayout>(R.id.fl_pangrowth_luckycat_open), View.SCALE_Y, 1.33f, 1f)
                .setDuration(480L).apply {
                    repeatCount = ObjectAnimator.INFINITE
                    repeatMode = ValueAnimator.REVERSE
                }
        )
        return AnimatorSet().apply {
            playTogether(squeeze)
        }
    }

    /**
     * Feeds progress 0..1 over 1100 ms to the reflect view on every frame and forces a redraw,
     * because the view draws from this progress value.
     */
    private fun createRedReflectAnimator(): Animator {
        return ValueAnimator.ofFloat(0f, 1f).setDuration(1100L).apply {
            addUpdateListener {
                findViewById<RedReflectView>(R.id.pangrowth_dialog_redpacket_reflect)
                    ?.setProgress(it.animatedValue as Float)
                findViewById<RedReflectView>(R.id.pangrowth_dialog_redpacket_reflect)?.invalidate()
            }
        }
    }

    /**
     * The tag grows from nothing out of a pivot 24 dp from its left and at its top edge. Both axes
     * wait 480 ms and then scale to 1.54 over 520 ms, so the tag finishes at about 1000 ms.
     */
    private fun createTagAnimators(): List<Animator> {
        findViewById<TextView>(R.id.pangrowth_dialog_tag).scaleX = 0f
        findViewById<TextView>(R.id.pangrowth_dialog_tag).pivotX = UIUtils.dip2Px(this, 24f)
        findViewById<TextView>(R.id.pangrowth_dialog_tag).scaleY = 0f
        findViewById<TextView>(R.id.pangrowth_dialog_tag).pivotY = 0f

        return listOf(
            ObjectAnimator.ofFloat(findViewById<TextView>(R.id.pangrowth_dialog_tag), View.SCALE_X, 1.54f)
                .setDuration(520L).apply {
                    startDelay = 480L
                },
            ObjectAnimator.ofFloat(findViewById<TextView>(R.id.pangrowth_dialog_tag), View.SCALE_Y, 1.54f)
                .setDuration(520L).apply {
                    startDelay = 480L
                }
        )
    }

    /**
     * Can be reached from the packet's open button or from the retain panel's continue text, so
     * loaders are shown in both places. Every click listener is removed so the reward cannot be
     * requested twice while the request is pending.
     */
    private fun openRedPacket() {
        openButtonAnimator?.cancel()
        findViewById<ImageView>(R.id.pangrowth_dialog_redpacket_open_text)?.visibility = View.GONE
        findViewById<ProgressBar>(R.id.pangrowth_dialog_redpacket_open_loading)?.visibility =
            View.VISIBLE
        findViewById<TextView>(R.id.pangrowth_continue_tv)?.text = ""
        findViewById<ProgressBar>(R.id.pangrowth_dialog_retain_open_loading)?.visibility =
            View.VISIBLE
        findViewById<FrameLayout>(R.id.fl_pangrowth_luckycat_open)?.setOnClickListener(null)
        findViewById<CountDownView>(R.id.pangrowth_dialog_redpacket_close)?.setOnClickListener(null)
        findViewById<TextView>(R.id.pangrowth_continue_tv)?.setOnClickListener(null)
        findViewById<TextView>(R.id.pangrowth_abandon_tv)?.setOnClickListener(null)
        findViewById<Button>(R.id.pangrowth_close_btn)?.setOnClickListener(null)
        RedManager.onOpenClick()
        ConfigManager.getInstance().onAppLogEvent("new_user_task_click", JSONObject().apply {
            put("path", if (RedManager.isFromH5()) "coin" else "app")
        })
        // Login is requested only when the user is logged out and the model requires it. A failed
        // login closes the dialog with STATUS_NOT_LOGIN, and a successful one continues to
        // requestReward.
        if (!ConfigManager.getInstance().isLoggedIn && model.needLogin()) {
            ConfigManager.getInstance()
                .login(this, "", "", object : ILoginCallback {
                    override fun loginSuccess() {
                        requestReward()
                    }

                    override fun loginFailed(errCode: Int, errMsg: String?) {
                        finish()
                        RedManager.onDismiss(DialogType.RED_PACKET)
                        RedManager.onEnd(EndStatus.STATUS_NOT_LOGIN)
                    }
                })
        } else {
            requestReward()
        }
    }

    /**
     * Posts the completion request and routes its answer. The withdraw-result dialog appears only
     * for a valid result, when the user is logged in, auto withdraw is enabled, the reward type is
     * the auto-withdraw type, and the withdraw returns one of the two success-dialog results.
     * Every other successful response, including invalid ones, goes to the done dialog.
     */
    fun requestReward() {
        val params = linkedMapOf<String, String>()
        // The same source marker is attached to every request this class makes when the flow came
        // from H5.
        if (RedManager.isFromH5()) {
            params["pangrowth_luckycat_source"] = "1"
        }
        RedDoneApi.requestDone(params, object : DoneCallback<RedDoneResult> {
            override fun onSuccess(model: RedDoneResult) {
                Logger.d(RedManager.TAG, "done result: $model")
                RedManager.mRedPacketEvent?.onRewardDone(model)
                RedStats.onDoneResponse()
                val rewardType = model.rewardType
                if (RedResultChecker.isValid(model)) {
                    if (ConfigManager.getInstance().isLoggedIn && SignInSettings.isAutoWithdrawEnabled()) {
                        if (rewardType == RewardTypes.cashType() || rewardType == RewardTypes.coinType() || rewardType == RewardTypes.cashAndCoinType()) {
                            showRedPacketDone(model)
                        } else if (rewardType == RewardTypes.autoWithdrawType()) {
                            // Withdraw the reward right away, then show the matching result dialog
                            RedManager.mRedPacketEvent?.setAutoWithdraw(true)
                            RedStats.onAutoWithdrawStart()
                            Logger.d(RedManager.TAG, "auto")
                            WithdrawStats.reportWithdrawStart(WithdrawManager.EnterFrom.RED_PACKET_AUTO)
                            // The withdraw runs for the reward's main amount and type, using the
                            // auto entry point. Its result arrives through the callback, so the
                            // code after this call runs before the outcome is known.
                            WithdrawManager.goWithdraw(
                                this@RedPacketDialogActivity,
                                WithdrawManager.EnterFrom.RED_PACKET_AUTO,
                                model.mainAmount,
                                model.mainType,
                                false,
                                linkedMapOf<String, String>()
                                    .apply {
                                        if (RedManager.isFromH5()) this["pangrowth_luckycat_source"] = "1"
                                    },
                                object : WithdrawManager.WithdrawCallback {
                                    override fun onResult(result: WithdrawManager.WithdrawResult) {
                                        Logger.d(RedManager.TAG, "auto end $result")
                                        RedStats.onAutoWithdrawEnd(result)
                                        WithdrawStats.onResult(
                                            WithdrawManager.EnterFrom.RED_PACKET_AUTO,
                                            CashTaskUtils.getPayType(model.mainType),
                                            result
                                        )
                                        // Only the two success-dialog results count as success
                                        // here. Any other result still shows the done dialog for
                                        // the reward already granted.
                                        if (result == WithdrawManager.WithdrawResult.WITHDRAW_SUCCESS_DIALOG_ALIPAY ||
                                            result == WithdrawManager.WithdrawResult.WITHDRAW_SUCCESS_DIALOG_WX
                                        ) {
                                            RedManager.mRedPacketEvent?.setWithdrawSuccess(true)
                                            showWithdrawResult(model.mainAmount, CashTaskUtils.getPayType(model.mainType))
                                        } else {
                                            showRedPacketDone(model)
                                        }
                                    }
                                })
                        } else {
                            showRedPacketDone(model)
                        }
                    } else {
                        showRedPacketDone(model)
                    }
                } else {
                    showRedPacketDone(model)
                }
                // Runs on every successful response right after the routing starts, so in the
                // auto-withdraw branch it runs before the withdraw has finished.
                SchemaRouter.getInstance().refresh(true, null)
            }

            // A failed request still counts as a done response for stats, then closes the dialog
            // and ends the flow with STATUS_REWARD_FAIL.
            override fun onFailed(errCode: Int, errMsg: String?) {
                RedStats.onDoneResponse()
                finish()
                RedManager.onDismiss(DialogType.RED_PACKET)
                RedManager.onEnd(EndStatus.STATUS_REWARD_FAIL)
            }
        })
    }

    /**
     * Closes this dialog and opens the withdraw-result dialog from the application context,
     * because this activity is already finishing. No onEnd is reported here.
     */
    private fun showWithdrawResult(
        amount: Int,
        payType: WithdrawRequester.WithdrawType
    ) {
        finish()
        RedManager.onDismiss(DialogType.RED_PACKET)
        WithDrawResultDialogActivity.start(
            ConfigManager.getInstance().getAppContext(),
            amount,
            payType
        )
        Logger.d(RedManager.TAG, "withdraw dialog show")
    }

    /**
     * Same hand-off pattern as showWithdrawResult, but to the done dialog. The logged is_success
     * is 1 only when the result's errorCode is 0.
     */
    private fun showRedPacketDone(result: RedDoneResult) {
        finish()
        RedManager.onDismiss(DialogType.RED_PACKET)
        RedPacketDoneDialogActivity.start(ConfigManager.getInstance().getAppContext(), result)
        Logger.d(RedManager.TAG, "done dialog show")
        ConfigManager.getInstance().onAppLogEvent("new_user_task_success_show", JSONObject().apply {
            put("path", if (RedManager.isFromH5()) "coin" else "app")
            put("is_success", if (result.errorCode == 0) 1 else 0)
        })
    }

    /**
     * Stops the close-control countdown so it does not keep running after the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        findViewById<CountDownView>(R.id.pangrowth_dialog_redpacket_close)?.let {
            it.stopCountDown()
        }
    }

    override fun onPause() {
        super.onPause()
        // The player is released on every pause, and any failure during release is swallowed.
        runCatching { mediaPlayer?.release() }
    }

    /**
     * Order matters: handlers and the player are prepared before the entry animations and the 250
     * ms delayed sound start are scheduled.
     */
    fun bindModel(model: PopupResult) {
        bindClickListeners()
        preparePlayer()
        (RedManager.readKey
            ?.takeIf { it.isNotBlank() }
            ?: model.readKey.takeIf { it.isNotBlank() })
            ?.let {
                // The read key held by RedManager wins when it is non-blank, and the model's key
                // is the fallback. If both are null or blank, no mark-read request is sent.
                val readParams = LinkedHashMap<String, String>()
                    .apply {
                        if (RedManager.isFromH5()) this["pangrowth_luckycat_source"] = "1"
                    }
                RedPopupApi.markMessageRead(readParams, it)
            }
        ConfigManager.getInstance().onAppLogEvent("new_user_task_show", JSONObject().apply {
            put("path", if (RedManager.isFromH5()) "coin" else "app")
        })

        val fallback = "恭喜！你收到一个现金红包"
        // An empty model title is replaced by the fixed fallback text.
        val title = model.title.ifEmpty { fallback }

        // Shrink the title so it fits the available width; fall back to the default text otherwise
        val titleView = findViewById<TextView>(R.id.dialog_redpacket_title)
        // Asks for a size, starting from the view's current pixel size, that fits the title in 260
        // dp without going below 14 sp. A non-positive answer means it cannot fit, so the fallback
        // text is shown at the unchanged size.
        val suitSize = TextSizeUtils.fitTextSize(
            titleView?.textSize?.toInt() ?: 0,
            title, UIUtils.dip2Px(this, 260f).toInt(),
            UIUtils.sp2px(14f)
        )
        if (suitSize > 0) {
            titleView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, suitSize.toFloat())
            titleView?.text = title
        } else {
            titleView?.text = fallback
        }
        findViewById<TextView>(R.id.pangrowth_dialog_tag)?.text = "提现秒到账"

        findViewById<TextView>(R.id.pangrowth_dialog_redpacket_money_unit)?.text = "元"

        createRedPacketAnimators().forEach { it.start() }
        openButtonAnimator = createOpenButtonAnimator().also(Animator::start)
        createTagAnimators().forEach(Animator::start)
        createRedReflectAnimator().start()
        // Both this delayed block and the prepared listener run on the main looper, so the
        // prepared and playWhenPrepared flags are never touched concurrently.
        Handler(Looper.getMainLooper()).postDelayed({
            if (prepared) {
                Logger.d(RedManager.TAG, "already prepared, start")
                runCatching { mediaPlayer?.start() }
            } else {
                Logger.d(RedManager.TAG, "not prepared, wait")
                playWhenPrepared = true
            }
        }, 250)

        // The digits are taken from the amount scaled by 100, and the same scaled value decides
        // below whether the decimal part is shown.
        val integerDigit = CashTaskUtils.getIntegerDigit(model.money * 100)
        val decimalDigit = CashTaskUtils.getDecimalDigit(model.money * 100)

        // Six random digits ending with the target digit, used as the rolling order
        val integerOrder = mutableListOf(0, 1, 2, 3, 4, 5, 6, 7, 8, 9)
            .apply {
                // Shuffles 0..9, moves the target digit to the front, keeps six and reverses, so
                // the target digit ends up last. For example, a shuffle of 3,7,0,9,1,4,… with
                // target 5 becomes 5,3,7,0,9,1 and then 1,9,0,7,3,5.
                shuffle()
                remove(integerDigit)
                add(0, integerDigit)
            }.take(6)
            .reversed()

        val decimalOrder = mutableListOf(0, 1, 2, 3, 4, 5, 6, 7, 8, 9)
            .apply {
                shuffle()
                remove(decimalDigit)
                add(0, decimalDigit)
            }.take(6)
            .reversed()

        // Both fields share this curve and character strategy, but the decimal field rolls 200 ms
        // longer, so it lands after the integer field.
        val interpolator = PathInterpolator(0.28f, 0.04f, 0.38f, 1.06f)
        findViewById<RollingTextView>(R.id.pangrowth_dialog_redpacket_money_text1)?.animationDuration =
            1000L
        findViewById<RollingTextView>(R.id.pangrowth_dialog_redpacket_money_text1)?.animationInterpolator =
            interpolator
        findViewById<RollingTextView>(R.id.pangrowth_dialog_redpacket_money_text1)?.charStrategy =
            CharStrategyFactory.create(1.0)
        // Registers the six-digit order so the roll passes through those digits in sequence rather
        // than counting 0 to 9.
        findViewById<RollingTextView>(R.id.pangrowth_dialog_redpacket_money_text1).addCharOrder(
            integerOrder.joinToString("")
        )

        // Setting the first digit of the order and then the target makes the view animate across
        // the whole order. In the example it rolls from 1 to 5.
        findViewById<RollingTextView>(R.id.pangrowth_dialog_redpacket_money_text1).setText(
            integerOrder.first().toString()
        )
        findViewById<RollingTextView>(R.id.pangrowth_dialog_redpacket_money_text1).setText(
            integerDigit.toString()
        )

        findViewById<RollingTextView>(R.id.pangrowth_dialog_redpacket_money_text2)?.animationDuration =
            1200L
        findViewById<RollingTextView>(R.id.pangrowth_dialog_redpacket_money_text2)?.animationInterpolator =
            interpolator
        findViewById<RollingTextView>(R.id.pangrowth_dialog_redpacket_money_text2)?.charStrategy =
            CharStrategyFactory.create(1.0)
        findViewById<RollingTextView>(R.id.pangrowth_dialog_redpacket_money_text2)?.addCharOrder(
            decimalOrder.joinToString("")
        )

        // Same two-step set as the integer field, rolling from the first decimal candidate to the
        // target digit.
        findViewById<RollingTextView>(R.id.pangrowth_dialog_redpacket_money_text2)?.setText(
            decimalOrder.first().toString()
        )
        findViewById<RollingTextView>(R.id.pangrowth_dialog_redpacket_money_text2)?.setText(
            decimalDigit.toString()
        )

        // The dot and the decimal field are shown only when the scaled amount has a decimal part.
        findViewById<TextView>(R.id.pangrowth_dialog_redpacket_money_text_dot)?.visibility =
            if (CashTaskUtils.hasDecimalPart(model.money * 100)) View.VISIBLE else View.GONE
        // The decimal field follows the same check as the dot, so the two are always shown or
        // hidden together.
        findViewById<RollingTextView>(R.id.pangrowth_dialog_redpacket_money_text2)?.visibility =
            if (CashTaskUtils.hasDecimalPart(model.money * 100)) View.VISIBLE else View.GONE
    }

    /**
     * Prepares the bundled show sound asynchronously. If opening the asset fails, the error is
     * only logged and the player is still kept. runCatching keeps a failed prepare from crashing,
     * in which case prepared stays false and the delayed start only sets playWhenPrepared.
     */
    private fun preparePlayer() {
        val player = MediaPlayer()
        try {
            assets.openFd("pangrowth_luckycat_redpacket_show.mp3").use { descriptor ->
                player.setDataSource(descriptor.fileDescriptor, descriptor.startOffset, descriptor.length)
            }
        } catch (e: Exception) {
            Logger.d(RedManager.TAG, "play red packet mp3 fail: ${e.message}")
            e.printStackTrace()
        }
        player.setOnPreparedListener { mp ->
            Handler(Looper.getMainLooper()).post {
                Logger.d(RedManager.TAG, "music prepared")
                prepared = true
                if (playWhenPrepared) {
                    playWhenPrepared = false
                    Logger.d(RedManager.TAG, "play when prepared, start")
                    runCatching { mp.start() }
                }
            }
        }
        runCatching { player.prepareAsync() }
        mediaPlayer = player
    }

    /**
     * The back key is ignored, so the dialog leaves only through its own buttons or the reward
     * flow.
     */
    override fun onBackPressed() {
    }

    companion object {
        private val TAG: String = "RedPacketDialogActivity"

        /**
         * NEW_TASK lets a non-activity context start the dialog. If starting throws, no dialog
         * appears, and the flow is reported as ended with STATUS_UNKNOWN so RedManager still sees
         * an end.
         */
        fun show(context: Context, model: PopupResult) {
            try {
                val intent = Intent(context, RedPacketDialogActivity::class.java).apply {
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
