/*
 * Carries a company's visual settings, which are button and label colors plus optional header and
 * background images, read from JSON by Gson under the keys named in each annotation. CompanyID
 * links the settings to a company; it is private and is used only in equals, hashCode and
 * toString. The colors can only be read through the getters, while the two images can also be
 * replaced later through their setters. It implements Serializable, so an instance can be written
 * out whole with Java serialization.
 */
package cydenia.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/*
    Esta clase representa la información de estilo de la compañia. El campo CompanyID se usa para identificar a la empresa
 */
class StyleInfo : Serializable {
    // Código de identificación de la compañia
    @SerializedName("CompanyID")
    private var companyID: Int = 0
    // Color del botón de dirección
    @SerializedName("Color_button_address")
    internal lateinit var colorButtonAddress: String private set
    // Color del botón "Actualizar"
    @SerializedName("Color_button_refresh")
    internal lateinit var colorButtonRefresh: String private set
    // Color del botón "Call"
    @SerializedName("Color_button_call")
    internal lateinit var colorButtonCall: String private set
    // Color del botón "Check-Out"
    @SerializedName("Color_button_checkout")
    internal lateinit var colorButtonCheckOut: String private set
    // Color de la etiqueta del número de puerta
    @SerializedName("Color_label_doorNumber")
    internal lateinit var colorLabelDoorNumber: String private set
    // Color de la etiqueta de información de Check-Out
    @SerializedName("Color_label_checkoutInformation")
    internal lateinit var colorLabelCheckoutInfo: String private set
    // Color de la etiqueta de acercar el teléfono al lector en estado activo
    @SerializedName("Color_label_placePhoneOnReader_active")
    internal lateinit var colorLabelPlacePhoneOnReaderActive: String private set
    // Color de la etiqueta de acercar el teléfono al lector mientras se actualiza
    @SerializedName("Color_label_placePhoneOnReader_updating")
    internal lateinit var colorLabelPlacePhoneOnReaderUpdating: String private set
    // Imagen de la cabecera
    @SerializedName("Image_title")
    internal var imageHeader: String? = null
    // Imagen de fondo
    @SerializedName("Image_background")
    internal var imageBackground: String? = null

    /**
     * No-argument constructor that Gson can use to create the instance before it sets the fields;
     * running it applies the initializers, so a missing CompanyID stays 0 and missing images stay
     * null.
     */
    constructor()

    /**
     * Each color getter throws UninitializedPropertyAccessException if the JSON had no key for
     * that color, because its lateinit field was never set.
     */
    fun getColorButtonAddress(): String {
        return colorButtonAddress
    }

    fun getColorButtonCall(): String {
        return colorButtonCall
    }

    fun getColorButtonCheckOut(): String {
        return colorButtonCheckOut
    }

    fun getColorButtonRefresh(): String {
        return colorButtonRefresh
    }

    fun getColorLabelCheckoutInfo(): String {
        return colorLabelCheckoutInfo
    }

    fun getColorLabelDoorNumber(): String  {
        return colorLabelDoorNumber
    }

    fun getColorLabelPlacePhoneOnReaderActive(): String {
        return colorLabelPlacePhoneOnReaderActive
    }

    fun getColorLabelPlacePhoneOnReaderUpdating(): String {
        return colorLabelPlacePhoneOnReaderUpdating
    }

    /**
     * Null means no background image was sent or it was cleared with setImageBackground.
     */
    fun getImageBackground(): String? {
        return imageBackground
    }

    fun getImageHeader(): String? {
        return imageHeader
    }

    /**
     * Replaces the background image after loading; passing null clears it, and the new value
     * changes the results of equals and hashCode.
     */
    fun setImageBackground(imageBackground: String?) {
        this.imageBackground = imageBackground
    }

    /**
     * Works like setImageBackground, but for the header image, which is read from the Image_title
     * key.
     */
    fun setImageHeader(imageHeader: String?) {
        this.imageHeader = imageHeader
    }

    /**
     * Compares companyID first, then the eight colors and the two images; two styles with
     * identical colors but different CompanyID values are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StyleInfo) return false

        if (companyID != other.companyID) return false
        if (colorButtonAddress != other.colorButtonAddress) return false
        if (colorButtonRefresh != other.colorButtonRefresh) return false
        if (colorButtonCall != other.colorButtonCall) return false
        if (colorButtonCheckOut != other.colorButtonCheckOut) return false
        if (colorLabelDoorNumber != other.colorLabelDoorNumber) return false
        if (colorLabelCheckoutInfo != other.colorLabelCheckoutInfo) return false
        if (colorLabelPlacePhoneOnReaderActive != other.colorLabelPlacePhoneOnReaderActive) return false
        if (colorLabelPlacePhoneOnReaderUpdating != other.colorLabelPlacePhoneOnReaderUpdating) return false
        if (imageHeader != other.imageHeader) return false
        if (imageBackground != other.imageBackground) return false

        return true
    }

    /**
     * Starts from the raw companyID instead of a field hash, then adds the other ten fields in
     * equals order, multiplying by 31 at each step; with companyID 2 the second step gives 62 plus
     * the hash of colorButtonAddress, and a null image adds 0.
     */
    override fun hashCode(): Int {
        var result = companyID
        result = 31 * result + colorButtonAddress.hashCode()
        result = 31 * result + colorButtonRefresh.hashCode()
        result = 31 * result + colorButtonCall.hashCode()
        result = 31 * result + colorButtonCheckOut.hashCode()
        result = 31 * result + colorLabelDoorNumber.hashCode()
        result = 31 * result + colorLabelCheckoutInfo.hashCode()
        result = 31 * result + colorLabelPlacePhoneOnReaderActive.hashCode()
        result = 31 * result + colorLabelPlacePhoneOnReaderUpdating.hashCode()
        result = 31 * result + (imageHeader?.hashCode() ?: 0)
        result = 31 * result + (imageBackground?.hashCode() ?: 0)
        return result
    }

    /**
     * Lists all eleven fields in declaration order, including the private companyID.
     */
    override fun toString(): String {
        return "StyleInfo(companyID=$companyID, colorButtonAddress=$colorButtonAddress, colorButtonRefresh=$colorButtonRefresh, colorButtonCall=$colorButtonCall, colorButtonCheckOut=$colorButtonCheckOut, colorLabelDoorNumber=$colorLabelDoorNumber, colorLabelCheckoutInfo=$colorLabelCheckoutInfo, colorLabelPlacePhoneOnReaderActive=$colorLabelPlacePhoneOnReaderActive, colorLabelPlacePhoneOnReaderUpdating=$colorLabelPlacePhoneOnReaderUpdating, imageHeader=$imageHeader, imageBackground=$imageBackground)"
    }
}
