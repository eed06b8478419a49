/*
 * Adds the handshake's protocol version to SessionBase; clearSession resets it along with error.
 */
package app.ble;

public final class ProtocolSession extends SessionBase {
    public String protocolVersion;

    public void clearSession() {
        protocolVersion = null;
        error = null;
    }

}
