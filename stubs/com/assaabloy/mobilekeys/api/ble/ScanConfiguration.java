package com.assaabloy.mobilekeys.api.ble;

/** Stand-in for the Mobile Keys SDK's ScanConfiguration: the lock service codes scanned for and the root opening trigger. */
public class ScanConfiguration {
    private final RootOpeningTrigger rootOpeningTrigger = new RootOpeningTrigger();
    private int[] lockServiceCodes = new int[0];

    public void setLockServiceCodes(int[] lockServiceCodes) {
        this.lockServiceCodes = lockServiceCodes.clone();
    }

    public boolean scansFor(int lockServiceCode) {
        for (int code : lockServiceCodes) if (code == lockServiceCode) return true;
        return false;
    }

    public RootOpeningTrigger getRootOpeningTrigger() {
        return rootOpeningTrigger;
    }
}
