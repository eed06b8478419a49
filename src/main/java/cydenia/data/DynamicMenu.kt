package cydenia.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/*
    Esta clase representa el menú dinámico de la compañia. image es el icono del botón (Base64)
 */
class DynamicMenu(
    @SerializedName("Enabled") val isEnabled: Boolean,
    @SerializedName("Image") val image: String,
    @SerializedName("Items") val items: ArrayList<DynamicMenuItem>
) : Serializable
