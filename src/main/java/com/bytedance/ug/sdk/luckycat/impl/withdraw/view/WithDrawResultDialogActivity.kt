/*
 * Shows a cash withdrawal result as a dialog-styled activity and reports its lifecycle to
 * RedManager. The companion's start method packs the amount and withdraw type into an intent;
 * onCreate reads them back, sets the channel hint texts, fades in two step rows and schedules an
 * auto-close. Either the close button or the auto-close finishes the activity and reports a
 * dismiss and a success end, and the button first cancels the pending auto-close so the end is
 * reported once. A missing or non-positive amount finishes at once with an unknown end.
 */
package com.bytedance.ug.sdk.luckycat.impl.withdraw.view

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.bytedance.ug.luckycat_pangle_sdk.R
import com.bytedance.ug.sdk.luckycat.api.base.BaseActivity
import com.bytedance.ug.sdk.luckycat.api.redpacket.DialogType
import com.bytedance.ug.sdk.luckycat.api.redpacket.EndStatus
import com.bytedance.ug.sdk.luckycat.api.redpacket.RedManager
import com.bytedance.ug.sdk.luckycat.api.view.IEventListener
import com.bytedance.ug.sdk.luckycat.api.view.IExposeView
import com.bytedance.ug.sdk.luckycat.impl.widget.CountDownView
import com.tt.ug.luckycat.game.CashTaskUtils
import com.tt.ug.luckycat.game.SignInSettings
import com.tt.ug.luckycat.game.WithdrawRequester

class WithDrawResultDialogActivity : BaseActivity(), IExposeView {

    private var withdrawType: WithdrawRequester.WithdrawType = WithdrawRequester.WithdrawType.WX
    override var mEventListener: IEventListener? = null
    /**
     * Holds the pending auto-close on the main thread, so the close listener can cancel it with
     * removeCallbacksAndMessages(null).
     */
    private val autoClose = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pangrowth_luckycat_dialog_withdraw)
        setFinishOnTouchOutside(false)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        mEventListener?.onEvent("show", null)
        // 获取 withdraw type,控制渠道文案
        intent?.getSerializableExtra(EXTRA_WITHDRAW_TYPE)?.let {
            // Any extra that is not a WithdrawType leaves the WX default in place.
            if (it is WithdrawRequester.WithdrawType) {
                this.withdrawType = it
            }
        }
        setupChannelHints()

        // A missing amount reads as 0; takeIf keeps only positive values, so 0 or -5 becomes null
        // and takes the elvis branch.
        intent?.getIntExtra("amount", 0)?.takeIf {
            it > 0
        }?.let {
            showWithdrawResult(it)
            RedManager.onShow(DialogType.WITHDRAW)
        } ?: {
            finish()
            RedManager.onEnd(EndStatus.STATUS_UNKNOWN)
        }()

        findViewById<CountDownView>(R.id.pangrowth_dialog_redpacket_done_close)?.setOnClickListener {
            // The close reports the end, so the auto-close must not report it again.
            autoClose.removeCallbacksAndMessages(null)
            RedManager.onCloseClick(DialogType.WITHDRAW)
            finish()
            RedManager.onDismiss(DialogType.WITHDRAW)
            RedManager.onEnd(EndStatus.STATUS_REWARD_SUCCESS_WITHDRAW_SUCCESS)
        }
        // Type 0 starts no countdown; type 1 passes true as the second argument, and any other
        // nonzero type passes false.
        if (SignInSettings.closeCountDownType() != 0) {
            findViewById<CountDownView>(R.id.pangrowth_dialog_redpacket_done_close)?.startCountDown(
                SignInSettings.closeCountDownTime(),
                SignInSettings.closeCountDownType() == 1
            )
        }
    }

    /**
     * Left empty so back never dismisses; with touch-outside finishing turned off, only the close
     * button or the auto-close end the dialog.
     */
    override fun onBackPressed() {
        // disable
    }

    private fun showWithdrawResult(amount: Int) {
        findViewById<TextView>(R.id.pangrowth_dialog_withdraw_money_text)?.text =
            CashTaskUtils.formatAmount(amount)
        // Each step row is made visible but fully transparent so its fade can show it: step 2
        // fades in from 700 to 1000 ms, step 3 from 1700 to 2000 ms.
        findViewById<LinearLayout>(R.id.pangrowth_dialog_withdraw_step_2)?.alpha = 0.0f
        findViewById<LinearLayout>(R.id.pangrowth_dialog_withdraw_step_2)?.visibility =
            View.VISIBLE
        findViewById<LinearLayout>(R.id.pangrowth_dialog_withdraw_step_3)?.alpha = 0.0f
        findViewById<LinearLayout>(R.id.pangrowth_dialog_withdraw_step_3)?.visibility =
            View.VISIBLE

        findViewById<LinearLayout>(R.id.pangrowth_dialog_withdraw_step_2)?.animate()?.alpha(1.0f)
            ?.setDuration(300)?.setStartDelay(700)?.start()

        findViewById<LinearLayout>(R.id.pangrowth_dialog_withdraw_step_3)?.animate()?.alpha(1.0f)
            ?.setDuration(300)?.setStartDelay(1700)?.start()

        // Closes on its own after 3000 ms, 1000 ms after step 3 finishes fading in at 2000 ms, and
        // reports the same success end as the close button, unless that closed it first.
        autoClose.postDelayed(
            {
                finish()
                RedManager.onDismiss(DialogType.WITHDRAW)
                RedManager.onEnd(EndStatus.STATUS_REWARD_SUCCESS_WITHDRAW_SUCCESS)
            },
            3000
        )
    }

    private fun setupChannelHints() {
        // WX keeps the layout's own texts; ALIPAY replaces both hints with the Alipay strings.
        when (withdrawType) {
            WithdrawRequester.WithdrawType.WX -> {
                // pass
            }
            WithdrawRequester.WithdrawType.ALIPAY -> {
                findViewById<TextView>(R.id.withdraw_channel_hint)?.text =
                    resources.getString(R.string.withdraw_type_title_alipay)
                findViewById<TextView>(R.id.withdraw_pay_hint)?.text =
                    resources.getString(R.string.withdraw_hint_alipay)
            }
        }
    }

    companion object Launcher {
        private const val EXTRA_WITHDRAW_TYPE = "withdraw_type"
        const val TAG = "WithDrawResultDialogActivity"

        fun start(context: Context, amount: Int, type: WithdrawRequester.WithdrawType) {
            try {
                val intent =
                    Intent(context, WithDrawResultDialogActivity::class.java).apply {
                        putExtra("amount", amount)
                        // An enum goes in as Serializable, which onCreate reads back with
                        // getSerializableExtra.
                        putExtra(EXTRA_WITHDRAW_TYPE, type)
                        // Android requires FLAG_ACTIVITY_NEW_TASK when the given context is not an
                        // Activity.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                context.startActivity(intent)
            } catch (e: Throwable) {
                RedManager.onEnd(EndStatus.STATUS_UNKNOWN)
            }
        }
    }
}
