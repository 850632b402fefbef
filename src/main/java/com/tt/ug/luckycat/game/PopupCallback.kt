/*
 * Receives the PopupResult of a red-packet popup check.
 */
package com.tt.ug.luckycat.game

interface PopupCallback {
    fun onResult(result: PopupResult)
}
