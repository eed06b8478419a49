package com.assaabloy.mobilekeys.api.ble;

/** Stand-in for the Mobile Keys SDK's OpeningStatus. */
public enum OpeningStatus {
    /**
     * This stub has only two outcomes; the SDK's enum has more, for reader and connection
     * failures.
     */
    SUCCESS,
    NO_MOBILE_KEY
}
