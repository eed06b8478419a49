/*
 * Sends a company id to the dynamic menu endpoint and hands the listener a parsed DynamicMenu
 * along with a ResultCode. doInBackground runs on a worker thread, builds the URL from string
 * resources and calls RequestClient. Its ServerResponseTuple then goes to onPostExecute on the
 * main thread, which maps the status and body to the result.
 */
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
 * Class that know how to build the link from context strings, ask RequestClient to run the
 * network request and convert the result to a DynamicMenu (by parsing the JSON)
 * and a ResultCode
 *
 */
class DynamicMenuByCompanyTask(private val weakContext: WeakReference<Context?>, private val listener: DynamicMenuByCompanyListener) : AsyncTask<String?, Void?, ServerResponseTuple?>() {
    interface DynamicMenuByCompanyListener {
        fun onResult(dynamicMenu: DynamicMenu?, resultCode: ResultCode)
    }

    override fun doInBackground(vararg companyIds: String?): ServerResponseTuple? {
        val context = weakContext.get()
        if (context != null) {
            // Only the first argument is used, and execute must receive at least one id or this
            // indexing throws.
            val companyId = companyIds[0]
            val urlString = Uri.parse(context.getString(R.string.url_authority)).buildUpon()
                    .appendPath(context.getString(R.string.url_path_dynamic_menu))
                    .appendQueryParameter(context.getString(R.string.url_param_company_id), companyId)
                    .build().toString()
            return RequestClient().dynamicMenu(urlString)
        }
        // A cleared context leads here, and onPostExecute reports this null as
        // NO_INTERNET_CONNECTION, the same as a failed connection.
        return null
    }

    override fun onPostExecute(responseContent: ServerResponseTuple?) {
        var resultCode: ResultCode? = null
        var dynamicMenu: DynamicMenu? = null
        if (responseContent != null) { // internet success
            when (responseContent.responseCode) {
                // Only a 200 with a non-empty body is parsed. A 200 with a null or empty body
                // returns early, so the listener is never called for that response.
                HttpURLConnection.HTTP_OK -> if (responseContent.jsonData != null && !responseContent.jsonData.isEmpty()) {
                    try { // server success
                        dynamicMenu = Gson().fromJson(responseContent.jsonData, DynamicMenu::class.java)
                        resultCode = ResultCode.SUCCESS
                    } catch (pe: JsonSyntaxException) {
                        // dynamicMenu stays null here, so the listener receives null together with
                        // INTERNAL_ERROR.
                        resultCode = ResultCode.INTERNAL_ERROR // server internal error
                    }
                } else return
                else -> resultCode = ResultCode.INTERNAL_ERROR // server internal error
            }
        } else {
            resultCode = ResultCode.NO_INTERNET_CONNECTION
        }
        listener.onResult(dynamicMenu, resultCode)
    }
}
