package cydenia.data

import com.google.gson.annotations.SerializedName

/*
    Esta clase representa una apertura de puerta
 */
class DoorEvent(
    @SerializedName("Opened") val opened: Boolean,
    @SerializedName("DoorId") val doorId: String,
    @SerializedName("ReservationCode") val reservationCode: String,
    @SerializedName("Date") val date: String
)
