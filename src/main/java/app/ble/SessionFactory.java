package app.ble;

import app.ble.session.CardSession;

public interface SessionFactory {
    /**
     * Creates a card session from the given request string.
     */
    CardSession createSession(String requestByteArray);
}
