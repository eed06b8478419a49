/*
 * Posts a DoorEventList to the door events endpoint and reports only a ResultCode to the listener.
 * doInBackground builds the URL from string resources on a worker thread and hands the first list
 * to RequestClient. onPostExecute then maps the returned tuple to a ResultCode on the main thread.
 */
package network.requests

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import android.util.Log
import cydenia.data.DoorEventList
import cydenia.data.ServerResponseTuple
import it.cydenia.app.R
import network.client.RequestClient
import constants.ResultCode
import java.lang.ref.WeakReference
import java.net.HttpURLConnection

/**
 * Class that know how to build the link from context strings, ask RequestClient to run the network request and convert the result
 * to a ResultCode
 *
 * submitDoorEvents
 * @params door event list
 *
 * result in listener.onResult(ResultCode)
 */
class SubmitDoorEventsTask(private val weakContext: WeakReference<Context?>, private val listener: SubmitDoorEventsListener) : AsyncTask<DoorEventList, Void?, ServerResponseTuple?>() {
    interface SubmitDoorEventsListener {
        fun onResult(resultCode: ResultCode)
    }

    override fun doInBackground(vararg eventLists: DoorEventList): ServerResponseTuple? {
        Log.d("CYDENIA_APP", "Submit door events called")

        val context = weakContext.get()
        // If the context has been collected, no request is sent, and the null return later
        // surfaces as NO_INTERNET_CONNECTION.
        if (context != null) {
            val urlString = Uri.parse(context.getString(R.string.url_authority)).buildUpon()
                    .appendPath(context.getString(R.string.url_path_submit_door_events))
                    .build().toString()
            val doorEvents = eventLists[0]
            return RequestClient().submitDoorEvents(urlString, doorEvents)
        }
        return null
    }

    override fun onPostExecute(result: ServerResponseTuple?) {
        val resultCode: ResultCode
        if (result != null) { // internet success
            // The response body is not read. 200 is the only success, so a 201 or a 204, for
            // example, both become INTERNAL_ERROR.
            resultCode = if (result.responseCode == HttpURLConnection.HTTP_OK) {
                ResultCode.SUCCESS
            } else {
                ResultCode.INTERNAL_ERROR
            }
        } else {
            resultCode = ResultCode.NO_INTERNET_CONNECTION
        }
        listener.onResult(resultCode)
    }
}
