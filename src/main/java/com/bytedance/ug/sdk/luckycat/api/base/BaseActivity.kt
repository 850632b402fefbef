package com.bytedance.ug.sdk.luckycat.api.base

import android.app.Activity

/**
 * Base of the library's dialog activities.
 */
open class BaseActivity : Activity()
