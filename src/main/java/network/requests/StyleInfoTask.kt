package network.requests

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import cydenia.data.ServerResponseTuple
import cydenia.data.StyleInfo
import it.cydenia.app.R
import network.client.RequestClient
import constants.ResultCode
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection

/**
 * Class that know how to build the link from context strings, ask RequestClient to run the network request and convert the result
 * to a StyleInfo (by parsing the JSON)
 * and a ResultCode
 *
 * styleInfo
 * @params booking code
 *
 * result in listener.onResult(StyleInfo, ResultCode)
 */
class StyleInfoTask(private val weakContext: WeakReference<Context?>, private val listener: StyleInfoListener) : AsyncTask<String?, Void?, ServerResponseTuple?>() {
    interface StyleInfoListener {
        fun onResult(styleInfo: StyleInfo?, resultCode: ResultCode)
    }

    override fun doInBackground(vararg bookingCodes: String?): ServerResponseTuple? {
        val context = weakContext.get()
        if (context != null) {
            val bookingCode = bookingCodes[0]
            val urlString = Uri.parse(context.getString(R.string.url_authority)).buildUpon()
                    .appendPath(context.getString(R.string.url_path_style_info))
                    .appendQueryParameter(context.getString(R.string.url_param_bookingCode), bookingCode)
                    .build().toString()
            return RequestClient().styleInfo(urlString)
        }
        // onPostExecute turns this null into NO_INTERNET_CONNECTION, although nothing was sent.
        return null
    }

    override fun onPostExecute(responseContent: ServerResponseTuple?) {
        var resultCode: ResultCode? = null
        var styleInfo: StyleInfo? = null
        if (responseContent != null) { // internet success
            when (responseContent.responseCode) {
                // A 200 with a null or empty body is the only case that skips the listener. Every
                // non-200 status becomes INTERNAL_ERROR.
                HttpURLConnection.HTTP_OK -> if (responseContent.jsonData != null && !responseContent.jsonData.isEmpty()) {
                    try { // server success
                        styleInfo = Gson().fromJson(responseContent.jsonData, StyleInfo::class.java)
                        resultCode = ResultCode.SUCCESS
                    } catch (pe: JsonSyntaxException) {
                        resultCode = ResultCode.INTERNAL_ERROR // server internal error
                    }
                } else return
                else -> resultCode = ResultCode.INTERNAL_ERROR
            }
        } else {
            resultCode = ResultCode.NO_INTERNET_CONNECTION
        }
        // styleInfo is non-null only together with SUCCESS.
        listener.onResult(styleInfo, resultCode)
    }
}
