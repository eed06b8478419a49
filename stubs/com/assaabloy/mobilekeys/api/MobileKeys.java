package com.assaabloy.mobilekeys.api;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Mobile Keys SDK's MobileKeys and the credential service behind it. The phone's
 * endpoint gets the keys that the service issued at each endpointUpdate; callbacks come on the
 * main looper. issueMobileKey and removeEndpoint play the service's side.
 */
public class MobileKeys {
    private final List<MobileKey> keys = new ArrayList<>();
    private final List<MobileKey> issued = new ArrayList<>();
    private boolean endpoint;
    private boolean serviceEndpoint;

    MobileKeys() {
    }

    public boolean isEndpointSetupComplete() {
        return endpoint;
    }

    /**
     * Any non-empty invitation code completes setup in this stub, with no server contact and no
     * check of the code, and it wipes any keys issued before. The SDK redeems the code with its
     * credential service, so setup there can fail when that service is unreachable or rejects the
     * code.
     */
    public void endpointSetup(MobileKeysCallback callback, String invitationCode) {
        if (invitationCode == null || invitationCode.isEmpty()) {
            fail(callback, MobileKeysApiErrorCode.INVALID_INVITATION_CODE, "Empty invitation code");
            return;
        }
        endpoint = serviceEndpoint = true;
        keys.clear();
        issued.clear();
        post(callback::handleMobileKeysTransactionCompleted);
    }

    /**
     * Keys come only from issueMobileKey calls here, not from a server. After removeEndpoint, an
     * update fails with ENDPOINT_NOT_SETUP and also clears isEndpointSetupComplete.
     */
    public void endpointUpdate(MobileKeysCallback callback) {
        keys.clear();
        if (!serviceEndpoint) {
            endpoint = false;
            fail(callback, MobileKeysApiErrorCode.ENDPOINT_NOT_SETUP, "No endpoint");
            return;
        }
        keys.addAll(issued);
        post(callback::handleMobileKeysTransactionCompleted);
    }

    public List<MobileKey> listMobileKeys() {
        return new ArrayList<>(keys);
    }

    /** The service issues a key labelled {@code <name>:<lock service code>:<credential id>}; the phone gets it at its next endpointUpdate. */
    public void issueMobileKey(String label) {
        if (!serviceEndpoint) throw new IllegalStateException("No endpoint to issue a key to");
        issued.add(new MobileKey(label));
    }

    /** The service removes the endpoint and its keys; the phone learns of it at its next endpointUpdate. */
    public void removeEndpoint() {
        serviceEndpoint = false;
        issued.clear();
    }

    private static void fail(MobileKeysCallback callback, MobileKeysApiErrorCode errorCode, String message) {
        MobileKeysException e = new MobileKeysException(errorCode, message);
        post(() -> callback.handleMobileKeysTransactionFailed(e));
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
