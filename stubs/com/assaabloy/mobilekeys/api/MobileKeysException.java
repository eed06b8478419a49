package com.assaabloy.mobilekeys.api;

/** Stand-in for the Mobile Keys SDK's MobileKeysException: a failed transaction and its error code. */
public class MobileKeysException extends Exception {
    private final MobileKeysApiErrorCode errorCode;

    MobileKeysException(MobileKeysApiErrorCode errorCode, String causeMessage) {
        super(causeMessage);
        this.errorCode = errorCode;
    }

    public MobileKeysApiErrorCode getErrorCode() {
        return errorCode;
    }

    public String getCauseMessage() {
        return getMessage();
    }
}
