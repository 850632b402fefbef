package com.tt.ug.luckycat.game

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.bytedance.ug.sdk.luckycat.api.model.SchemaModel
import com.bytedance.ug.sdk.luckycat.utils.Logger

/**
 * Opens the SDK's pages: the schema goes out as a VIEW intent that the host app's page activity
 * handles.
 */
class SchemaRouter private constructor() {

    fun openSchema(context: Context, schemaModel: SchemaModel): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(schemaModel.toSchema()))
            .setPackage(context.packageName)
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            Logger.e(TAG, "no page for ${schemaModel.toSchema()}")
            false
        }
    }

    /**
     * Tells the open pages to reload their task data, then runs the callback.
     */
    fun refresh(force: Boolean, callback: (() -> Unit)?) {
        val context = ConfigManager.getInstance().getAppContext()
        context.sendBroadcast(
            Intent(ACTION_REFRESH).setPackage(context.packageName).putExtra("force", force)
        )
        callback?.invoke()
    }

    companion object {
        private const val TAG = "SchemaRouter"
        const val ACTION_REFRESH = "com.bytedance.ug.sdk.luckycat.action.REFRESH"

        private val instance = SchemaRouter()

        @JvmStatic
        fun getInstance(): SchemaRouter = instance
    }
}
