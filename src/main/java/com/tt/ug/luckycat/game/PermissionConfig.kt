/*
 * Maps each short group name to the Android manifest permissions behind it, and fixes the two
 * status strings reported back.
 */
package com.tt.ug.luckycat.game

import android.Manifest

/**
 * The permission groups a page may ask about by name, and the status values it gets back.
 */
object PermissionConfig {

    /**
     * Looking up a name that is not listed, such as "sms", gets null from the map. The location,
     * storage and calendar groups each hold two permissions.
     */
    private val permissionMap: Map<String, Array<String>> = mapOf(
        "camera" to arrayOf(Manifest.permission.CAMERA),
        "microphone" to arrayOf(Manifest.permission.RECORD_AUDIO),
        "location" to arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
        "storage" to arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
        "calendar" to arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR),
        "contacts" to arrayOf(Manifest.permission.READ_CONTACTS)
    )

    fun getPermissionMap(): Map<String, Array<String>> = permissionMap

    fun statusGranted(): String = "permitted"

    fun statusDenied(): String = "denied"
}
