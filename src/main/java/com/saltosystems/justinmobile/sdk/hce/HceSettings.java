/*
 * Static holder the HCE path reads its collaborators from. Values last for the process and start
 * as null or false, so the retriever and listener must be set before a session needs them. Each
 * setter just replaces the previous value, and reads and writes are not synchronized.
 */
package com.saltosystems.justinmobile.sdk.hce;

import app.ble.KeyRetriever;
import app.ble.SessionEventListener;

/**
 * What the HCE path reads from its caller: the key retriever, the session listener and whether a
 * retrieved key may be written.
 */
public class HceSettings {
    private static KeyRetriever keyRetriever;
    private static SessionEventListener sessionListener;
    /**
     * False until set, so writing a retrieved key is refused by default.
     */
    private static boolean writeRight;

    public static KeyRetriever getKeyRetriever() {
        return keyRetriever;
    }

    public static void setKeyRetriever(KeyRetriever retriever) {
        keyRetriever = retriever;
    }

    public static SessionEventListener getSessionListener() {
        return sessionListener;
    }

    /**
     * An {@link app.ble.AuditingCallback} is also told when a session changed the key.
     */
    public static void setSessionListener(SessionEventListener listener) {
        sessionListener = listener;
    }

    public static boolean getWriteRight() {
        return writeRight;
    }

    public static void setWriteRight(boolean right) {
        writeRight = right;
    }
}
