package cydenia.data

import com.google.gson.annotations.SerializedName

/*
    Petición de registro del teléfono con el código de reserva
 */
class RegisterPhoneRequest(
    @SerializedName("PhoneId") val phoneId: String,
    @SerializedName("ReservationCode") val reservationCode: String?
)
