package app.ble;

import android.util.Pair;


public interface StateProvider {
    /**
     * Returns the session state and a flag derived from a hex response.
     */
    Pair<CardSession, Boolean> getStateWithFlag(String responseAsHex);

    CardSession getState();
}
