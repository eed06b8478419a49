/*
 * Reports whether the device runs Lollipop or later, the boundary that the pre-Lollipop scanner is
 * written for.
 */
package app.ble;

import android.os.Build;

public class SdkVersion {
    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
