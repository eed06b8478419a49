/*
 * Holds one reservation as Gson reads it from JSON, where every key has a Res prefix except
 * SaltoKey. Gson fills the fields by reflection, so the private setters do not block it. Other
 * code can only read the stay dates, times, door and Salto key through the getX functions. When a
 * key is missing, its lateinit field stays unset, and any later read of that field throws,
 * including the reads done by equals, hashCode or toString.
 */
package cydenia.data

import com.google.gson.annotations.SerializedName

/*
    Esta clase representa la información de una reserva
 */
class ReservationInfo {
    // Código de la reserva
    @SerializedName("ResBookingCode")
    private lateinit var bookingCode: String
    // Fecha de entrada
    @SerializedName("ResCheckInDate")
    internal lateinit var checkInDate: String private set
    // Hora de Entrada
    @SerializedName("ResCheckInTime")
    internal lateinit var checkInTime: String private set
    // Fecha de salida
    @SerializedName("ResCheckOutDate")
    internal lateinit var checkOutDate: String private set
    // Hora de salida
    @SerializedName("ResCheckOutTime")
    internal lateinit var checkOutTime: String private set
    // Tipo de llave a recibir
    @SerializedName("ResKeyType")
    private lateinit var keyType: String
    // Correo electrónico del huésped
    @SerializedName("ResMail")
    private lateinit var mail: String
    // Nombre del huésped
    @SerializedName("ResName")
    private lateinit var name: String
    // Referencia del huésped
    @SerializedName("ResReference")
    private lateinit var reference: String
    // Identificación de la puerta
    @SerializedName("ResRoomNumber")
    internal lateinit var doorId: String private set
    // Código de llave Salto que sirve para abrir la puerta
    @SerializedName("SaltoKey")
    internal var saltoKey: String? = null
        private set

    /**
     * These explicit getters let callers outside the module read the internal properties; each one
     * throws if Gson left its field unset.
     */
    fun getCheckInDate(): String {
        return checkInDate
    }
    fun getCheckInTime(): String {
        return checkInTime
    }
    fun getCheckOutDate(): String {
        return checkOutDate
    }
    fun getCheckOutTime(): String {
        return checkOutTime
    }
    fun getDoorId(): String {
        return doorId
    }
    /**
     * Returns null when the response had no SaltoKey, because the field starts at null.
     */
    fun getSaltoKey(): String? {
        return saltoKey
    }

    /**
     * Two instances are equal only when all eleven fields match, the private guest fields
     * included, so two responses with the same booking code but a different mail are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ReservationInfo) return false

        if (bookingCode != other.bookingCode) return false
        if (checkInDate != other.checkInDate) return false
        if (checkInTime != other.checkInTime) return false
        if (checkOutDate != other.checkOutDate) return false
        if (checkOutTime != other.checkOutTime) return false
        if (keyType != other.keyType) return false
        if (mail != other.mail) return false
        if (name != other.name) return false
        if (reference != other.reference) return false
        if (doorId != other.doorId) return false
        if (saltoKey != other.saltoKey) return false

        return true
    }

    /**
     * Combines the same eleven fields, in the same order as equals, by multiplying by 31 at each
     * step, so equal instances hash alike; a null saltoKey adds 0, which makes its step just 31
     * times the previous result.
     */
    override fun hashCode(): Int {
        var result = bookingCode.hashCode()
        result = 31 * result + checkInDate.hashCode()
        result = 31 * result + checkInTime.hashCode()
        result = 31 * result + checkOutDate.hashCode()
        result = 31 * result + checkOutTime.hashCode()
        result = 31 * result + keyType.hashCode()
        result = 31 * result + mail.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + reference.hashCode()
        result = 31 * result + doorId.hashCode()
        result = 31 * result + (saltoKey?.hashCode() ?: 0)
        return result
    }

    /**
     * Prints every field, including private guest data such as name and mail.
     */
    override fun toString(): String {
        return "ReservationInfo(bookingCode=$bookingCode, checkInDate=$checkInDate, checkInTime=$checkInTime, checkOutDate=$checkOutDate, checkOutTime=$checkOutTime, keyType=$keyType, mail=$mail, name=$name, reference=$reference, doorID=$doorId, saltoKey=$saltoKey)"
    }
}
