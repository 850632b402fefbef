/*
 * Shows privacy text from an HTML string in a dialog-style activity and reports the user's choice
 * through a callback held in the companion object. startPrivacyDialog stores the callback and
 * passes the content as an intent extra, onCreate reads the extra back, and setupViews wires up
 * the agree icon, the root view and the links. The agreed flag decides in onDestroy which callback
 * method fires, so the result is known only once the activity is destroyed.
 */
package com.bytedance.ug.sdk.luckycat.impl.privacy

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bytedance.ug.luckycat_pangle_sdk.R
import com.bytedance.ug.sdk.luckycat.api.base.BaseActivity
import com.bytedance.ug.sdk.luckycat.api.model.SchemaModel
import com.bytedance.ug.sdk.luckycat.utils.Logger
import com.tt.ug.luckycat.game.SchemaRouter

class PrivacyDialogActivity : BaseActivity() {

    companion object {

        @JvmStatic
        private val contentKey = "keyPrivacyContent"

        @JvmStatic
        var callback: PrivacyDialogCallback? = null

        @JvmStatic
        private val tag = "PrivacyDialogActivity"

        fun startPrivacyDialog(context: Context, content: String, callback: PrivacyDialogCallback?) {
            try {
                val intent = Intent(context, PrivacyDialogActivity::class.java)
                // The callback is stored before the launch, so it stays set even when
                // startActivity throws and the error is only logged.
                this.callback = callback
                intent.putExtra(contentKey, content)
                // Needed so the activity can be started from a context that is not an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } catch (e: Throwable) {
                Logger.e(tag, "start privacy dialog error: ${e.message}")
            }
        }

    }

    private var agreed = false

    private var privacyContent: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pangrowth_luckycat_dialog_privacy)
        privacyContent = intent?.getStringExtra(contentKey)
        // Returning here skips setupViews, which is why setupViews can assert that privacyContent
        // is non-null.
        if (privacyContent.isNullOrEmpty()) {
            finish()
            return
        }
        setupViews()
    }

    /**
     * Every way out, including back, a root tap or empty content, reports exactly once; only the
     * agree icon sets agreed. A configuration change recreates the dialog and reports nothing.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (agreed) {
            callback?.onAgreed()
        } else if (!isChangingConfigurations) {
            callback?.onRejected()
        }

    }

    private fun setupViews() {
        findViewById<ImageView>(R.id.iv_agree).setOnClickListener {
            agreed = true
            finish()
        }

        val textView = findViewById<TextView>(R.id.tv_privacy)
        textView.movementMethod = LinkMovementMethod.getInstance()
        // The custom link path needs both markers; otherwise the HTML is shown as parsed, and any
        // links in it keep the default URLSpan behavior.
        if (privacyContent!!.contains("</a>") && privacyContent!!.contains("href=")) {
            findViewById<TextView>(R.id.tv_privacy).text = buildLinkedText(privacyContent!!)
        } else {
            findViewById<TextView>(R.id.tv_privacy).text = Html.fromHtml(privacyContent)
        }

        val rootView = findViewById<FrameLayout>(R.id.root_view)
        rootView?.setOnClickListener {
            finish()
        }
    }

    /**
     * Parses the HTML, then swaps each URLSpan for a UrlClickSpan over the same range and with the
     * same flags, so a tap opens the link through SchemaRouter instead of the default URL
     * handling. For <a href="x">Terms</a>, the span over "Terms" becomes one that holds url x.
     */
    private fun buildLinkedText(privacyContent: String): CharSequence {
        val spanned = Html.fromHtml(privacyContent)
        val spannableStringBuilder = SpannableStringBuilder(spanned)
        val urlSpans = spannableStringBuilder.getSpans(0, spanned.length, URLSpan::class.java)
        for (urlSpan in urlSpans) {
            val start = spannableStringBuilder.getSpanStart(urlSpan)
            val end = spannableStringBuilder.getSpanEnd(urlSpan)
            val flags = spannableStringBuilder.getSpanFlags(urlSpan)
            // The old span is removed first so that the range carries only one clickable span.
            spannableStringBuilder.removeSpan(urlSpan)
            spannableStringBuilder.setSpan(
                UrlClickSpan(
                    this@PrivacyDialogActivity,
                    spannableStringBuilder.subSequence(start, end),
                    urlSpan.url
                ), start, end, flags
            )
        }
        return spannableStringBuilder
    }

    private class UrlClickSpan(
        val context: Activity,
        val name: CharSequence,
        val url: String
    ) :
        ClickableSpan() {

        override fun onClick(widget: View) {
            // Opens the link with the bar hidden and encoding requested, using the dialog activity
            // as the context.
            val schemaModel = SchemaModel.Builder().setUrl(url).setHideBar(true).setNeedEncode(true).build()
            SchemaRouter.getInstance().openSchema(context, schemaModel)
        }

        override fun updateDrawState(ds: TextPaint) {
            // super is not called, so the link gets only this color and none of the default link
            // styling, such as the underline.
            ds.color = context.resources.getColor(R.color.privacy_dialog_href_text)
        }
    }

    interface PrivacyDialogCallback {

        fun onAgreed()

        fun onRejected()

    }

}
