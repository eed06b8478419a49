package com.assaabloy.mobilekeys.api;

/** Stand-in for the Mobile Keys SDK's MobileKeysCallback: the outcome of an endpoint setup or update. */
public interface MobileKeysCallback {
    void handleMobileKeysTransactionCompleted();

    void handleMobileKeysTransactionFailed(MobileKeysException mobileKeysException);
}
