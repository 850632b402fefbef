/*
 * An immutable popup answer that can be passed between components as a Parcelable. money divides
 * the amount by 100, so an amount of 150 gives 1.5. The parcel stores booleans as the ints 1 or 0,
 * and a null string read back becomes empty.
 */
package com.tt.ug.luckycat.game

import android.os.Parcel
import android.os.Parcelable

/**
 * The server's answer whether to pop a red packet. amount is in fen (1/100 yuan); an error carries
 * only its code.
 */
data class PopupResult(
    val code: Int,
    val isPop: Boolean,
    val amount: Int,
    private val loginRequired: Boolean,
    val title: String,
    private val unit: String,
    private val tag: String,
    private val iconUrl: String,
    val readKey: String
) : Parcelable {

    /**
     * The error form sets only the code: isPop is false, amount is 0 (so money is 0.0) and every
     * string is empty.
     */
    constructor(code: Int) : this(code, false, 0, false, "", "", "", "", "")

    /**
     * Reads follow writeToParcel's order exactly: code, isPop, amount, loginRequired, then title,
     * unit, tag, iconUrl and readKey. Reordering either side shifts every later field.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt() != 0,
        parcel.readInt(),
        parcel.readInt() != 0,
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: ""
    )

    /**
     * The amount in yuan.
     */
    val money: Double
        get() = amount / 100.0

    /**
     * Exposes the private loginRequired flag.
     */
    fun needLogin(): Boolean = loginRequired

    /**
     * Any non-zero int read back counts as true, and only 1 or 0 is ever written.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(code)
        dest.writeInt(if (isPop) 1 else 0)
        dest.writeInt(amount)
        dest.writeInt(if (loginRequired) 1 else 0)
        dest.writeString(title)
        dest.writeString(unit)
        dest.writeString(tag)
        dest.writeString(iconUrl)
        dest.writeString(readKey)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<PopupResult> {
        override fun createFromParcel(parcel: Parcel): PopupResult = PopupResult(parcel)

        override fun newArray(size: Int): Array<PopupResult?> = arrayOfNulls(size)
    }
}
