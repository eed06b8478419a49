package cydenia.data

import com.google.gson.annotations.SerializedName

/*
    Lista de aperturas pendientes de enviar al servidor
 */
class DoorEventList(@SerializedName("Events") val events: MutableList<DoorEvent>)
