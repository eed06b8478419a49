package com.assaabloy.mobilekeys.api.ble;

/** Stand-in for the Mobile Keys SDK's opening trigger: told of each reader opening. */
public interface OpeningTrigger {
    void onOpening(OpeningResult result);
}
