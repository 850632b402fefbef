package com.tt.ug.luckycat.game

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import com.alipay.sdk.app.AuthTask
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The Alipay app and the Alipay SDK's auth.
 */
object AlipayHelper {

    private const val ALIPAY_PACKAGE = "com.eg.android.AlipayGphone"
    private const val AUTH_TIMEOUT_MS = 60_000L

    private val mainHandler = Handler(Looper.getMainLooper())

    fun isInstalled(context: Context): Boolean {
        return try {
            context.packageManager.getPackageInfo(ALIPAY_PACKAGE, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Runs the SDK's auth with the server's sign in the top activity and answers on the main
     * thread: 0 with the granted auth; -1 no sign, -2 no activity, -3 no auth code, -4 refused
     * (with the SDK's answer), -5 no answer in time.
     */
    fun auth(sign: String?, callback: AuthCallback<AlipayAuthBean>) {
        if (sign.isNullOrEmpty()) {
            callback.onResult(null, -1, "sign is empty")
            return
        }
        val activity = ConfigManager.getInstance().topActivity
        if (activity == null) {
            callback.onResult(null, -2, "no top activity")
            return
        }
        val answered = AtomicBoolean(false)
        mainHandler.postDelayed({
            if (answered.compareAndSet(false, true)) callback.onResult(null, -5, "auth time out")
        }, AUTH_TIMEOUT_MS)
        TaskExecutor.execute {
            val bean = AlipayAuthBean.from(AuthTask(activity).authV2(sign, true))
            mainHandler.post {
                if (!answered.compareAndSet(false, true)) return@post
                when {
                    bean.resultStatus != "9000" -> callback.onResult(bean, -4, bean.memo)
                    bean.authCode.isEmpty() -> callback.onResult(bean, -3, "auth code is null")
                    else -> callback.onResult(bean, 0, null)
                }
            }
        }
    }
}
