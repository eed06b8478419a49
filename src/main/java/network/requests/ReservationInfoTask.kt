package network.requests

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import cydenia.data.ReservationInfo
import cydenia.data.ServerResponseTuple
import it.cydenia.app.R
import network.client.RequestClient
import constants.ResultCode
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection

/**
 * Class that know how to build the link from context strings, ask RequestClient to run the network request and convert the result
 * to a ReservationInfo (by parsing the JSON)
 * and a ResultCode
 *
 * reservationInfo
 * @params booking code
 *
 * result in listener.onResult(ReservationInfo, ResultCode)
 */
class ReservationInfoTask(private val weakContext: WeakReference<Context?>, private val listener: ReservationInfoListener) : AsyncTask<String?, Void?, ServerResponseTuple?>() {
    interface ReservationInfoListener {
        fun onResult(info: ReservationInfo?, resultCode: ResultCode)
    }

    /**
     * Only bookingCodes[0] is sent, as the bookingCode query parameter.
     */
    override fun doInBackground(vararg bookingCodes: String?): ServerResponseTuple? {
        val context = weakContext.get()
        if (context != null) {
            val urlString = Uri.parse(context.getString(R.string.url_authority)).buildUpon()
                    .appendPath(context.getString(R.string.url_path_reservation_info))
                    .appendQueryParameter(context.getString(R.string.url_param_bookingCode), bookingCodes[0])
                    .build().toString()
            return RequestClient().reservationInfo(urlString)
        }
        // A collected context yields null, which onPostExecute reports as NO_INTERNET_CONNECTION.
        return null
    }

    override fun onPostExecute(responseContent: ServerResponseTuple?) {
        var resultCode: ResultCode? = null
        var reservationInfo: ReservationInfo? = null
        if (responseContent != null) { // internet success
            when (responseContent.responseCode) {
                HttpURLConnection.HTTP_BAD_REQUEST, HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_INTERNAL_ERROR -> resultCode = ResultCode.INTERNAL_ERROR // server internal error
                // A 200 with a null or empty body returns without notifying the listener.
                HttpURLConnection.HTTP_OK -> if (responseContent.jsonData != null && !responseContent.jsonData.isEmpty()) {
                    try { // server success
                        reservationInfo = Gson().fromJson(responseContent.jsonData, ReservationInfo::class.java)
                        resultCode = ResultCode.SUCCESS
                    } catch (pe: JsonSyntaxException) {
                        resultCode = ResultCode.INTERNAL_ERROR // server internal error
                    }
                } else return
                // 410 is the only status mapped to INVALID_RESERVATION. This lets the listener
                // tell a gone reservation apart from server errors. Unlisted statuses are
                // INTERNAL_ERROR too.
                HttpURLConnection.HTTP_GONE -> resultCode = ResultCode.INVALID_RESERVATION
                else -> resultCode = ResultCode.INTERNAL_ERROR
            }
        } else {
            resultCode = ResultCode.NO_INTERNET_CONNECTION
        }
        listener.onResult(reservationInfo, resultCode)
    }
}
