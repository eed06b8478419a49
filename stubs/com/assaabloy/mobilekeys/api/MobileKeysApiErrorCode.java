package com.assaabloy.mobilekeys.api;

/** Stand-in for the Mobile Keys SDK's MobileKeysApiErrorCode: the codes that the app tells apart. */
public enum MobileKeysApiErrorCode {
    INTERNAL_ERROR,
    INVALID_INVITATION_CODE,
    DEVICE_SETUP_FAILED,
    SERVER_UNREACHABLE,
    SDK_INCOMPATIBLE,
    SDK_BUSY,
    DEVICE_NOT_ELIGIBLE,
    ENDPOINT_NOT_SETUP
}
