package cydenia.data

import android.content.Context
import android.os.Build
import android.util.Log
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * equals, hashCode and toString read every lateinit field. doorId, reservationCode and all four
 * check-in and check-out dates and times must be set first, or these calls throw
 * UninitializedPropertyAccessException.
 */
class Reservation : Serializable {
    // Esta propiedad no se deserializa nunca
    @Expose(deserialize = false)
    internal lateinit var reservationCode: String

    // id del recurso
    @SerializedName("DoorId")
    internal lateinit var doorId: String

    // código de invitación. Si es nulo significa que no lo hay.
    @SerializedName("InvitationCode")
    internal var invitationCode: String? = null
        private set

    @SerializedName("CheckInDate")
    internal lateinit var checkInDate: String

    @SerializedName("CheckInTime")
    internal lateinit var checkInTime: String

    @SerializedName("CheckOutDate")
    internal lateinit var checkOutDate: String

    @SerializedName("CheckOutTime")
    internal lateinit var checkOutTime: String

    // Este código se usa para identificar a la compañia de dicha reserva
    @SerializedName("CompanyID")
    internal var companyID: Int = 0
        private set

    // Id del proveedor de cerraduras utilizado para abrir la puerta
    @SerializedName("LockProvider")
    internal var lockProvider: Int = 0
        private set

    // Código para la activación de llaves Salto
    @SerializedName("SaltoKey")
    internal var saltoKey: String? = null

    // Esta funcion convierte la fecha del formato yyyy-MM-dd a la fecha al formato DateFormat.SHORT (la fecha según la configuración regional)
    fun formatCheckOutDate(context: Context): String {
        try {
            val locale : Locale
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = context.resources.configuration.locales.get(0)
            } else {
                @Suppress("DEPRECATION")
                locale = context.resources.configuration.locale
            }
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", locale)
            val date = dateFormat.parse(checkOutDate)
            // The short style uses the JVM default locale, not the one read above. The order of
            // day, month and year follows that default.
            val df = DateFormat.getDateInstance(DateFormat.SHORT)
            val result = df.format(date)
            Log.d("CYDENIA_APP", result)
            return result
        } catch(ex:ParseException) {
            Log.e("CYDENIA_APP", "getCheckOutDate FAILED", ex)
        }

        return checkOutDate
    }

    // Esta funcion convierte la hora del formato HH:mm:ss a la hora al formato DateFormat.SHORT (la hora según la configuración regional)
    fun formatCheckOutTime(context: Context): String {
        try {
            val locale : Locale
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = context.resources.configuration.locales.get(0)
            } else {
                @Suppress("DEPRECATION")
                locale = context.resources.configuration.locale
            }
            val dateFormat = SimpleDateFormat("HH:mm:ss", locale)
            val date = dateFormat.parse(checkOutTime)
            val df = SimpleDateFormat.getTimeInstance(DateFormat.SHORT)
            val result = df.format(date)
            Log.d("CYDENIA_APP", result)
            return result
        } catch(ex:ParseException) {
            Log.e("CYDENIA_APP", "getCheckOutTime FAILED", ex)
        }

        return checkOutTime
    }

    fun getReservationCode(): String {
        return reservationCode
    }

    // Esta función devuelve el identificador base de la puerta. En el caso de las puertas que tienen el formato DoorId_uiid el id base es el DoorId (tal cual).
    // En otro caso se devuelve el id completo.
    val doorBaseId: String get() {
        if(doorId.indexOf("_") > 0) {
            return doorId.substring(0,doorId.indexOf("_"))
        }

        return doorId
    }

    fun getInvitationCode() : String? {
        return invitationCode
    }

    fun setCheckInDate(checkInDate: String) {
        this.checkInDate = checkInDate
    }

    fun setCheckInTime(checkInTime: String) {
        this.checkInTime = checkInTime
    }

    fun setCheckOutDate(date: String) {
        this.checkOutDate = date
    }

    fun setCheckOutTime(time: String) {
        this.checkOutTime = time
    }

    fun setDoorId(id: String) {
        this.doorId = id
    }

    fun getCompanyID(): Int {
        return companyID
    }

    fun setReservationCode(reservationCode: String) {
        this.reservationCode = reservationCode
    }

    fun setSaltoKey(saltoKey: String?) {
        this.saltoKey = saltoKey
    }

    /**
     * Every field is compared. Keep this list and hashCode in step, so that equal reservations
     * hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Reservation) return false

        if (doorId != other.doorId) return false
        if (invitationCode != other.invitationCode) return false
        if (reservationCode != other.reservationCode) return false
        if (checkInDate != other.checkInDate) return false
        if (checkInTime != other.checkInTime) return false
        if (checkOutDate != other.checkOutDate) return false
        if (checkOutTime != other.checkOutTime) return false
        if (companyID != other.companyID) return false
        if (lockProvider != other.lockProvider) return false
        if (saltoKey != other.saltoKey) return false

        return true
    }

    override fun hashCode(): Int {
        var result = doorId.hashCode()
        result = 31 * result + (invitationCode?.hashCode() ?: 0)
        result = 31 * result + reservationCode.hashCode()
        result = 31 * result + checkInDate.hashCode()
        result = 31 * result + checkInTime.hashCode()
        result = 31 * result + checkOutDate.hashCode()
        result = 31 * result + checkOutTime.hashCode()
        result = 31 * result + companyID
        result = 31 * result + lockProvider
        result = 31 * result + (saltoKey?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Reservation(doorID=$doorId, invitationCode=$invitationCode, reservationCode=$reservationCode, checkInDate=$checkInDate, checkInTime=$checkInTime, checkOutDate=$checkOutDate, checkOutTime=$checkOutTime, companyID=$companyID, lockProvider=$lockProvider, saltoKey=$saltoKey)"
    }
}
