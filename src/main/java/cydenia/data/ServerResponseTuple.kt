package cydenia.data

/*
    Esta clase representa una tupla que contiene los datos de la respuesta del servidor. Este consta del código de retorno
    y de una cadena Json que representa un objeto propio de la respuesta. Esta cadena puede ser nula.
 */
class ServerResponseTuple(
    internal val responseCode: Int,
    internal val jsonData: String?
) {
    /**
     * Null means the response carried no JSON object.
     */
    fun getJsonData(): String? {
        return jsonData
    }

    fun getResponseCode(): Int {
        return responseCode
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ServerResponseTuple) return false

        if (responseCode != other.responseCode) return false
        if (jsonData != other.jsonData) return false

        return true
    }

    override fun hashCode(): Int {
        var result = responseCode
        result = 31 * result + (jsonData?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ServerResponseTuple(responseCode=$responseCode, jsonData=$jsonData)"
    }
}
