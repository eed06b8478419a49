package com.assaabloy.mobilekeys.api.ble;

/** Stand-in for the Mobile Keys SDK's OpeningResult: how an opening at a reader ended. */
public class OpeningResult {
    private final OpeningStatus openingStatus;

    public OpeningResult(OpeningStatus openingStatus) {
        this.openingStatus = openingStatus;
    }

    public OpeningStatus getOpeningStatus() {
        return openingStatus;
    }
}
