/*
 * Sends the back-end calls as HTTP requests over HttpURLConnection. Each public method picks the
 * HTTP method and hands off to send. Registration and door events also pass a body that Gson
 * serializes to JSON. send opens one connection per call and writes the body if there is one. It
 * then reads the status and the response body as UTF-8 text, and disconnects in every case,
 * including on failure.
 */
package network.client

import com.google.gson.Gson
import cydenia.data.DoorEventList
import cydenia.data.RegisterPhoneRequest
import cydenia.data.ServerResponseTuple
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Runs the back-end requests that the tasks in network.requests build. Each call returns the HTTP
 * status with the response body, or null when the server cannot be reached.
 */
class RequestClient {
    fun registerPhone(url: String, request: RegisterPhoneRequest) = send(url, "POST", Gson().toJson(request))

    fun companyInfo(url: String) = send(url, "GET", null)

    fun styleInfo(url: String) = send(url, "GET", null)

    fun dynamicMenu(url: String) = send(url, "GET", null)

    fun reservationInfo(url: String) = send(url, "GET", null)

    fun checkoutPhone(url: String) = send(url, "POST", null)

    fun submitDoorEvents(url: String, events: DoorEventList) = send(url, "POST", Gson().toJson(events))

    private fun send(url: String, method: String, json: String?): ServerResponseTuple? {
        var connection: HttpURLConnection? = null
        try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = method
            // Both limits are in milliseconds, so a server that does not connect, or does not
            // answer within five seconds, ends in an IOException and a null result.
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            if (json != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // Statuses of 400 and above are read from errorStream, which can be null and then
            // gives a null body. A 404, for example, becomes ServerResponseTuple(404, error body),
            // not null.
            val stream = if (status < HttpURLConnection.HTTP_BAD_REQUEST) connection.inputStream else connection.errorStream
            return ServerResponseTuple(status, stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() })
        } catch (e: IOException) {
            return null
        } finally {
            connection?.disconnect()
        }
    }
}
