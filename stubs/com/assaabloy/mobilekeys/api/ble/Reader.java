package com.assaabloy.mobilekeys.api.ble;

/** Stand-in for the Mobile Keys SDK's Reader: the reader that a connection was made with. */
public class Reader {
}
