package network.requests

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import cydenia.data.ServerResponseTuple
import it.cydenia.app.R
import network.client.RequestClient
import constants.ResultCode
import java.lang.ref.WeakReference
import java.net.HttpURLConnection

/**
 * Class that know how to build the link from context strings, ask RequestClient.checkoutPhone to run the network
 * request and convert the result to a ResultCode
 *
 * checkoutPhone
 * @params reservationCode
 *
 * result in listener.onResult(ResultCode)
 */
class CheckoutPhoneTask(private val weakContext: WeakReference<Context?>, private val listener: CheckoutPhoneListener) : AsyncTask<String?, Void?, ServerResponseTuple?>() {
    interface CheckoutPhoneListener {
        fun onResult(resultCode: ResultCode)
    }

    /**
     * Only the first reservation code is read. Executing the task with no argument throws here,
     * before any request is made.
     */
    override fun doInBackground(vararg reservationCodes: String?): ServerResponseTuple? {
        val context = weakContext.get()
        // If the context has been collected, null is returned and onPostExecute reports it as
        // NO_INTERNET_CONNECTION even though nothing was sent.
        if (context != null) {
            val urlString = Uri.parse(context.getString(R.string.url_authority)).buildUpon()
                    .appendPath(context.getString(R.string.url_path_checkout_phone))
                    .appendQueryParameter(context.getString(R.string.url_param_reservationCode), reservationCodes[0])
                    .build().toString()
            return RequestClient().checkoutPhone(urlString)
        }
        return null
    }

    /**
     * This runs on the main thread. Any status other than 200 is reported as INTERNAL_ERROR.
     */
    override fun onPostExecute(responseContent: ServerResponseTuple?) {
        val resultCode: ResultCode
        if (responseContent != null) { // internet success
            when (responseContent.responseCode) {
                HttpURLConnection.HTTP_OK -> resultCode = ResultCode.SUCCESS
                HttpURLConnection.HTTP_BAD_REQUEST, HttpURLConnection.HTTP_UNSUPPORTED_TYPE, HttpURLConnection.HTTP_INTERNAL_ERROR, HttpURLConnection.HTTP_FORBIDDEN, HttpURLConnection.HTTP_NOT_FOUND, HttpURLConnection.HTTP_BAD_METHOD -> resultCode = ResultCode.INTERNAL_ERROR
                else -> resultCode = ResultCode.INTERNAL_ERROR
            }
        } else {
            resultCode = ResultCode.NO_INTERNET_CONNECTION
        }
        listener.onResult(resultCode)
    }
}
