package network.requests

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import cydenia.data.Company
import cydenia.data.ServerResponseTuple
import it.cydenia.app.R
import network.client.RequestClient
import constants.ResultCode
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection

/**
 * Class that know how to put the companyID into the link, ask RequestClient to run the network request and convert the result
 * to a Company (by parsing the JSON)
 * and a ResultCode
 *
 * companyInfo
 * @params company ID
 *
 * result in listener.onResult(Company, ResultCode)
 */
class CompanyInfoTask(private val weakContext: WeakReference<Context?>, private val listener: CompanyInfoListener) : AsyncTask<String?, Void?, ServerResponseTuple?>() {
    interface CompanyInfoListener {
        fun onResult(company: Company?, resultCode: ResultCode)
    }

    /**
     * Only companyIDs[0] is sent. The weak reference is read once, so the context can be collected
     * afterwards without affecting the request.
     */
    override fun doInBackground(vararg companyIDs: String?): ServerResponseTuple? {
        val context = weakContext.get()
        if (context != null) {
            val urlString = Uri.parse(context.getString(R.string.url_authority)).buildUpon()
                    .appendPath(context.getString(R.string.url_path_company_info))
                    .appendQueryParameter(context.getString(R.string.url_param_cid), companyIDs[0])
                    .build().toString()
            return RequestClient().companyInfo(urlString)
        }
        // onPostExecute maps this null to NO_INTERNET_CONNECTION, although no request was made.
        return null
    }

    override fun onPostExecute(responseContent: ServerResponseTuple?) {
        var resultCode: ResultCode? = null
        var company: Company? = null
        if (responseContent != null) { // internet success
            when (responseContent.responseCode) {
                // A 200 with a null or empty body returns without notifying the listener. A body
                // that fails to parse does notify it.
                HttpURLConnection.HTTP_OK -> if (responseContent.jsonData != null && !responseContent.jsonData.isEmpty()) {
                    try { // server success
                        company = Gson().fromJson(responseContent.jsonData, Company::class.java)
                        resultCode = ResultCode.SUCCESS
                    } catch (pe: JsonSyntaxException) {
                        resultCode = ResultCode.INTERNAL_ERROR // server internal error
                    }
                } else return
                // Every other status becomes INTERNAL_ERROR.
                HttpURLConnection.HTTP_BAD_REQUEST, HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_INTERNAL_ERROR -> resultCode = ResultCode.INTERNAL_ERROR // server internal error
                else -> resultCode = ResultCode.INTERNAL_ERROR
            }
        } else {
            resultCode = ResultCode.NO_INTERNET_CONNECTION
        }
        listener.onResult(company, resultCode)
    }
}
