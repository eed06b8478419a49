/*
 * Reports whether system location is on: through LocationManager from Android P, through the
 * secure LOCATION_MODE setting before it.
 */
package app.ble;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

public class LocationUtils {
    public static boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // A missing LocationManager counts as location off.
            return manager != null && manager.isLocationEnabled();
        }
        // An absent setting defaults to LOCATION_MODE_OFF and so reads as disabled; any other mode
        // counts as enabled.
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF;
    }
}
