package cydenia.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/*
    Esta clase representa la compañia (el hotel) de una reserva
 */
class Company(
    @SerializedName("Name") val name: String,
    @SerializedName("Phone") val phone: String,
    @SerializedName("Street") val street: String,
    @SerializedName("City") val city: String,
    @SerializedName("ZipCode") val zipCode: String,
    @SerializedName("Country") val country: String
) : Serializable
