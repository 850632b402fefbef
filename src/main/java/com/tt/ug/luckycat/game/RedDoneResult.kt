package com.tt.ug.luckycat.game

import android.os.Parcel
import android.os.Parcelable

/**
 * The answer to opening the red packet: the reward, the ad offered after it and the take-cash
 * tasks. Amounts are in fen (1/100 yuan), except the ad amount, which is in the ad's reward unit.
 */
data class RedDoneResult(
    private val rewardNo: Int,
    private val rewardTips: String,
    val rewardType: String,
    val rewardAmount: Int,
    val isAdEnabled: Boolean,
    val amount: Int,
    val adRit: Int,
    val taskKey: String,
    val buttonText: String,
    val tagText: String,
    private val displayTitleFirst: String,
    private val displayTitleSecond: String,
    private val bottomButtonText: String,
    private val bottomSchema: String,
    val backupButtonText: String,
    val mainType: String,
    val mainAmount: Int,
    val backupKey: String,
    val backupAmount: Int,
    val cashType: Int,
    val takeCashRit: Int
) : Parcelable {

    private constructor(parcel: Parcel) : this(
        parcel.readInt(), parcel.readString() ?: "", parcel.readString() ?: "", parcel.readInt(),
        parcel.readInt() != 0, parcel.readInt(), parcel.readInt(), parcel.readString() ?: "",
        parcel.readString() ?: "", parcel.readString() ?: "", parcel.readString() ?: "",
        parcel.readString() ?: "", parcel.readString() ?: "", parcel.readString() ?: "",
        parcel.readString() ?: "", parcel.readString() ?: "", parcel.readInt(),
        parcel.readString() ?: "", parcel.readInt(), parcel.readInt(), parcel.readInt()
    )

    /**
     * reward_no: 0 when the reward was granted.
     */
    val errorCode: Int
        get() = rewardNo

    /**
     * Non-zero when the reward was not granted as offered, so the dialog shows a plain title.
     */
    val titleFlag: Int
        get() = rewardNo

    /**
     * The reward in yuan.
     */
    val money: Double
        get() = rewardAmount / 100.0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(rewardNo)
        dest.writeString(rewardTips)
        dest.writeString(rewardType)
        dest.writeInt(rewardAmount)
        dest.writeInt(if (isAdEnabled) 1 else 0)
        dest.writeInt(amount)
        dest.writeInt(adRit)
        dest.writeString(taskKey)
        dest.writeString(buttonText)
        dest.writeString(tagText)
        dest.writeString(displayTitleFirst)
        dest.writeString(displayTitleSecond)
        dest.writeString(bottomButtonText)
        dest.writeString(bottomSchema)
        dest.writeString(backupButtonText)
        dest.writeString(mainType)
        dest.writeInt(mainAmount)
        dest.writeString(backupKey)
        dest.writeInt(backupAmount)
        dest.writeInt(cashType)
        dest.writeInt(takeCashRit)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<RedDoneResult> {
        override fun createFromParcel(parcel: Parcel): RedDoneResult = RedDoneResult(parcel)

        override fun newArray(size: Int): Array<RedDoneResult?> = arrayOfNulls(size)
    }
}
