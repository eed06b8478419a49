package network.requests

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import cydenia.data.DynamicMenu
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
 * to a DynamicMenu (by parsing the JSON)
 * and a ResultCode
 *
 * dynamicMenu
 * @params reservation code
 *
 * result in listener.onResult(DynamicMenu, ResultCode)
 */
class DynamicMenuByReservationTask(private val weakContext: WeakReference<Context?>, private val listener: DynamicMenuByReservationListener) : AsyncTask<String?, Void?, ServerResponseTuple?>() {
    interface DynamicMenuByReservationListener {
        fun onResult(dynamicMenu: DynamicMenu?, resultCode: ResultCode)
    }

    override fun doInBackground(vararg reservationCodes: String?): ServerResponseTuple? {
        val context = weakContext.get()
        if (context != null) {
            // Only the first code is used. The path is the same one DynamicMenuByCompanyTask
            // calls; only the query parameter name differs.
            val reservationCode = reservationCodes[0]
            val urlString = Uri.parse(context.getString(R.string.url_authority)).buildUpon()
                    .appendPath(context.getString(R.string.url_path_dynamic_menu))
                    .appendQueryParameter(context.getString(R.string.url_param_reservationCode), reservationCode)
                    .build().toString()
            return RequestClient().dynamicMenu(urlString)
        }
        // A collected context leads to NO_INTERNET_CONNECTION in onPostExecute, not to a skipped
        // callback.
        return null
    }

    override fun onPostExecute(responseContent: ServerResponseTuple?) {
        var resultCode: ResultCode? = null
        var dynamicMenu: DynamicMenu? = null
        if (responseContent != null) { // internet success
            when (responseContent.responseCode) {
                // Every non-200 status becomes INTERNAL_ERROR here. A 200 with a null or empty
                // body is the only case that returns without calling the listener.
                HttpURLConnection.HTTP_OK -> if (responseContent.jsonData != null && !responseContent.jsonData.isEmpty()) {
                    try { // server success
                        dynamicMenu = Gson().fromJson(responseContent.jsonData, DynamicMenu::class.java)
                        resultCode = ResultCode.SUCCESS
                    } catch (pe: JsonSyntaxException) {
                        resultCode = ResultCode.INTERNAL_ERROR // server internal error
                    }
                } else return
                else -> resultCode = ResultCode.INTERNAL_ERROR // server internal error
            }
        } else {
            resultCode = ResultCode.NO_INTERNET_CONNECTION
        }
        // dynamicMenu is non-null only together with SUCCESS.
        listener.onResult(dynamicMenu, resultCode)
    }
}
