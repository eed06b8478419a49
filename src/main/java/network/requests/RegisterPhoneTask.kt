package network.requests

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import cydenia.data.RegisterPhoneRequest
import cydenia.data.Reservation
import cydenia.data.ServerResponseTuple
import it.cydenia.app.R
import network.client.RequestClient
import constants.ResultCode
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.util.UUID

/**
 * Class that know how to build the link from context strings, ask RequestClient to run the network request and convert the result
 * to a Reservation (by parsing the JSON)
 * and a ResultCode
 *
 * registerPhone
 * @params reservation code
 *
 * result in listener.onResult(Reservation, ResultCode)
 */
class RegisterPhoneTask(private val weakContext: WeakReference<Context?>, private val listener: RegisterPhoneListener) : AsyncTask<String?, Void?, ServerResponseTuple?>() {
    interface RegisterPhoneListener {
        fun onResult(reservation: Reservation?, resultCode: ResultCode)
    }

    override fun doInBackground(vararg reservationCodes: String?): ServerResponseTuple? {
        val context = weakContext.get()
        if (context != null) {
            // The URL carries no query parameter. The reservation code goes to registerPhone
            // inside the request object instead.
            val urlString = Uri.parse(context.getString(R.string.url_authority)).buildUpon()
                    .appendPath(context.getString(R.string.url_path_register_phone))
                    .build().toString()
            // A random UUID between the two words, so no two phones send the same value.
            val phoneUUID = "CYDENIA" + UUID.randomUUID() + "ANDROID"
            val reservationCode = reservationCodes[0]
            val registerPhoneRequest = RegisterPhoneRequest(phoneUUID, reservationCode)
            return RequestClient().registerPhone(urlString, registerPhoneRequest)
        }
        // A null here is reported as NO_INTERNET_CONNECTION.
        return null
    }

    override fun onPostExecute(result: ServerResponseTuple?) {
        var resultCode: ResultCode? = null
        var reservation: Reservation? = null
        if (result != null) { // internet success
            when (result.responseCode) {
                // 400, 401, 500 and other statuses map to INTERNAL_ERROR. A 200 with an empty
                // body returns without calling the listener.
                HttpURLConnection.HTTP_BAD_REQUEST, HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_INTERNAL_ERROR -> resultCode = ResultCode.INTERNAL_ERROR
                HttpURLConnection.HTTP_OK -> if (result.jsonData != null && !result.jsonData.isEmpty()) {
                    try { // server success
                        reservation = Gson().fromJson(result.jsonData, Reservation::class.java)
                        resultCode = ResultCode.SUCCESS
                    } catch (pe: JsonSyntaxException) {
                        // An unparsable 200 body counts as INVALID_RESERVATION_CODE here, not
                        // INTERNAL_ERROR as in the other tasks.
                        resultCode = ResultCode.INVALID_RESERVATION_CODE
                    }
                } else return
                else -> resultCode = ResultCode.INTERNAL_ERROR
            }
        } else {
            resultCode = ResultCode.NO_INTERNET_CONNECTION
        }
        listener.onResult(reservation, resultCode)
    }
}
