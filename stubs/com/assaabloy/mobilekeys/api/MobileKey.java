package com.assaabloy.mobilekeys.api;

/** Stand-in for the Mobile Keys SDK's MobileKey: a key issued to the endpoint, known by its label. */
public class MobileKey {
    private final String label;

    MobileKey(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
