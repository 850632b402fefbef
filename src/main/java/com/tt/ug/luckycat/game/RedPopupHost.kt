/*
 * Defines what a popup host must offer: attaching to an Activity, showing and dismissing.
 */
package com.tt.ug.luckycat.game

import android.app.Activity

interface RedPopupHost {
    fun attach(activity: Activity)
    fun show()
    fun dismiss()
}
