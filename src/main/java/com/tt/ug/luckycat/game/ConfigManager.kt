/*
 * A process-wide singleton that the host app must set up with init before the other methods are
 * used. Login and rewarded-video calls are passed to the host's services, and when no service is
 * set they fail through the caller's own callback. execute runs one blocking HTTP request with
 * 10-second timeouts and a capped body read. Events are logged with a session id that
 * updateSession replaces. A lifecycle tracker keeps topActivity on the last resumed activity.
 */
package com.tt.ug.luckycat.game

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Process
import android.widget.Toast
import com.bytedance.ug.sdk.luckycat.api.callback.ILoginCallback
import com.bytedance.ug.sdk.luckycat.api.callback.IRewardVideoAdCallback
import com.bytedance.ug.sdk.luckycat.utils.Logger
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * What the host app gives the library: its context, the reward server's address, its account and
 * rewarded-video services and its WeChat app id. Also the library's HTTP client and event log.
 */
class ConfigManager private constructor() {

    /**
     * The host app's account service.
     */
    interface AccountService {
        fun isLoggedIn(): Boolean

        fun login(activity: Activity, platform: String, enterFrom: String, callback: ILoginCallback)
    }

    /**
     * The host app's rewarded-video ad service.
     */
    interface RewardVideoService {
        fun preload(context: Context?, rit: String, extra: JSONObject, callback: IRewardVideoAdCallback)

        fun show(context: Context?, rit: String, extra: JSONObject, taskName: String, callback: IRewardVideoAdCallback)
    }

    /**
     * Set only by init, so reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context
    /**
     * Empty until init. A request made before then has only the path as its URL, which fails to
     * parse as a URL, so execute returns null.
     */
    private var apiHost = ""
    private var accountService: AccountService? = null
    private var rewardVideoService: RewardVideoService? = null
    /**
     * A random UUID from the start, so events logged before any updateSession still carry a
     * session id.
     */
    private var session = UUID.randomUUID().toString()

    var wxAppId: String? = null
        private set

    /**
     * The activity on top, which the Alipay auth runs in.
     */
    var topActivity: Activity? = null
        private set

    fun init(
        context: Context,
        apiHost: String,
        accountService: AccountService,
        rewardVideoService: RewardVideoService,
        wxAppId: String? = null
    ) {
        // The application context is kept rather than the one passed in, so an Activity given here
        // is not held after it is destroyed.
        appContext = context.applicationContext
        this.apiHost = apiHost.trimEnd('/')
        this.accountService = accountService
        this.rewardVideoService = rewardVideoService
        this.wxAppId = wxAppId
        // The tracker fills this only when an activity next resumes, so one already on screen at
        // init stays unseen until then. If the context is not an Application, no tracker is
        // registered and this stays null.
        topActivity = null
        (appContext as? Application)?.registerActivityLifecycleCallbacks(TopActivityTracker())
    }

    fun getAppContext(): Context = appContext

    fun getApiHost(): String = apiHost

    /**
     * Returns false rather than failing when init has not supplied an account service.
     */
    val isLoggedIn: Boolean
        get() = accountService?.isLoggedIn() ?: false

    fun login(activity: Activity, platform: String, enterFrom: String, callback: ILoginCallback) {
        // The field is read once into a local, so the null check and the call use the same
        // reference.
        val service = accountService
        if (service == null) {
            // -1 marks a missing service, and the video methods below use the same code.
            callback.loginFailed(-1, "no account service")
            return
        }
        service.login(activity, platform, enterFrom, callback)
    }

    fun preloadRewardVideo(context: Context?, rit: String, extra: JSONObject, callback: IRewardVideoAdCallback) {
        // preload returns Unit, so the elvis branch is taken only when the service itself is null.
        rewardVideoService?.preload(context, rit, extra, callback)
            ?: callback.onRewardFail(-1, "no reward video service", 0)
    }

    fun showRewardVideo(
        context: Context?,
        rit: String,
        extra: JSONObject,
        taskName: String,
        callback: IRewardVideoAdCallback
    ) {
        rewardVideoService?.show(context, rit, extra, taskName, callback)
            ?: callback.onRewardFail(-1, "no reward video service", 0)
    }

    /**
     * Sends an event to the log with the current session.
     */
    fun onAppLogEvent(event: String, params: JSONObject? = null) {
        // A null params prints as {}, so every line has the form "event session=id {...}".
        Logger.i(EVENT_TAG, "$event session=$session ${params ?: "{}"}")
    }

    /**
     * Starts a new session; the reason is logged.
     */
    fun updateSession(reason: String) {
        // Only this call changes the session, so the events before and after it carry different
        // ids.
        session = UUID.randomUUID().toString()
        Logger.d(TAG, "session updated for $reason: $session")
    }

    fun showToast(context: Context, msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * True when every one of the permissions is granted; an empty or null list is not.
     */
    fun checkPermission(activity: Activity, permissions: Array<String>?): Boolean {
        if (permissions.isNullOrEmpty()) {
            return false
        }
        // The check uses this process's own pid and uid, and all stops at the first permission
        // that is not granted.
        return permissions.all { activity.checkPermission(it, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED }
    }

    /**
     * Returns null only on an I/O failure. An HTTP error status still yields a response holding
     * the error body.
     */
    fun executeGet(maxLength: Int, url: String): NetResponse? = execute(maxLength, url, null)

    fun executePost(maxLength: Int, url: String, body: JSONObject): NetResponse? = execute(maxLength, url, body)

    /**
     * One blocking request; null when the connection fails. At most maxLength bytes of the body
     * are read.
     */
    private fun execute(maxLength: Int, url: String, body: JSONObject?): NetResponse? {
        // Declared outside try so that finally can disconnect even when a later step throws.
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.setRequestProperty("Accept", "application/json")
            // A body switches the request to POST; without one it stays the default GET.
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // use closes the output stream once the UTF-8 JSON is written, before the response
                // code is read.
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Reading the response code sends the request and waits for it, so timeouts and
            // network errors surface here as IOException.
            val code = connection.responseCode
            // For status 400 and above the body is on errorStream, which can be null; that case
            // becomes empty content.
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            NetResponse(stream?.use { read(it, maxLength) } ?: "")
        } catch (e: IOException) {
            Logger.e(TAG, "request $url failed: ${e.message}")
            null
        } finally {
            // Runs after the body text has been read, on success and on failure.
            connection?.disconnect()
        }
    }

    /**
     * Stops at end of stream or once maxLength bytes are held, and each read asks only for what is
     * still allowed. With maxLength 5000, the first read asks for up to 4096 bytes and the next
     * for at most the remaining 904. With 0, nothing is read and the result is empty.
     */
    private fun read(input: InputStream, maxLength: Int): String {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (out.size() < maxLength) {
            val count = input.read(buffer, 0, minOf(buffer.size, maxLength - out.size()))
            if (count < 0) break
            out.write(buffer, 0, count)
        }
        return String(out.toByteArray(), Charsets.UTF_8)
    }

    /**
     * Only the body text is kept, not the status code, so callers judge the outcome from the
     * content.
     */
    class NetResponse(val content: String)

    /**
     * Inner so that its callbacks can write the outer instance's topActivity.
     */
    private inner class TopActivityTracker : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        /**
         * Each resume overwrites the field, so it holds the most recently resumed activity even
         * after that activity pauses.
         */
        override fun onActivityResumed(activity: Activity) {
            topActivity = activity
        }

        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {
            // Cleared only when the destroyed activity is the one held, so finishing a background
            // activity leaves the top one in place.
            if (topActivity == activity) {
                topActivity = null
            }
        }
    }

    companion object {
        private const val TAG = "ConfigManager"
        const val EVENT_TAG = "LuckyCatEvent"
        private const val TIMEOUT_MS = 10_000

        /**
         * Created eagerly when the companion loads; its fields are filled in later by init.
         */
        private val instance = ConfigManager()

        @JvmStatic
        fun getInstance(): ConfigManager = instance
    }
}
