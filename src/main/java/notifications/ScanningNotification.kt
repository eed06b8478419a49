/*
 * Builds the notification anew on every call. On API 26 and above, each call first registers the
 * channel and then ties the builder to its id, because Android requires a channel there.
 */
package notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import it.cydenia.app.R

/**
 * The notification shown while foreground scanning for readers runs, on its own low-importance
 * channel from Android 8 on.
 */
class ScanningNotification {

    fun create(context: Context): Notification {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            // Creating a channel whose id already exists does not add a second one, so repeated
            // calls keep a single channel.
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
            Notification.Builder(context, CHANNEL_ID)
        } else Notification.Builder(context)

        // setOngoing keeps the user from swiping the notification away. Title and text come from
        // the string resources of the context passed in.
        return builder.setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(context.getString(R.string.lbl_status_ready))
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "scanning"
    }
}
