/*
 * Gives a key either for a lookup string, paired with a write flag, or without any lookup.
 */
package app.ble;

import android.util.Pair;


public interface KeySource {
    /**
     * Returns the key for the lookup string of a lock's OPEN command, and whether it may be written.
     */
    Pair<CardSession, Boolean> getKeyWithWriteRight(String selectedKey);

    CardSession getKey();
}
