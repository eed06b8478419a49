package cydenia.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/*
    Entrada del menú: type 0 abre la url en la vista web de la app, type 1 en un navegador externo
 */
class DynamicMenuItem(
    @SerializedName("Type") val type: Int,
    @SerializedName("Url") val url: String
) : Serializable
