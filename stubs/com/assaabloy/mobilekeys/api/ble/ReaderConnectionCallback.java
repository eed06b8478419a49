package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Stand-in for the Mobile Keys SDK's ReaderConnectionCallback: registers a listener for reader connection events. */
public class ReaderConnectionCallback {
    public static final Set<ReaderConnectionListener> LISTENERS = new CopyOnWriteArraySet<>();
    private ReaderConnectionListener listener;

    /**
     * The context is ignored in this stub, and listeners go into the process-wide LISTENERS set
     * that playOpening calls directly. The SDK's callback uses the context to receive reader
     * events as broadcasts.
     */
    public ReaderConnectionCallback(Context context) {
    }

    public void registerReceiver(ReaderConnectionListener listener) {
        unregisterReceiver();
        LISTENERS.add(this.listener = listener);
    }

    public void unregisterReceiver() {
        if (listener != null) LISTENERS.remove(listener);
        listener = null;
    }
}
