package app.ble;

/**
 * Finds the key a reader asks for in an HCE session.
 */
public interface KeyRetriever {
    /**
     * @param selectedKey the lookup string from the reader's OPEN command
     * @return the key, or null when there is none
     */
    CardSession retrieve(String selectedKey);
}
