package com.assaabloy.mobilekeys.api.ble;

/** Stand-in for the Mobile Keys SDK's OpeningType: how an opening was started. */
public enum OpeningType {
    /**
     * This stub has only TAP; the SDK also has other opening types, such as proximity openings.
     */
    TAP
}
