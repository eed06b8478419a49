/*
 * States of the session state machine. A handshake starts and ends at IDLE, passing through
 * PROCESS_OK on success.
 */
package app.ble;

public enum SessionState implements Labeled {
    IDLE,
    CONNECTING,
    CONNECTED_WITH_SERVICES,
    WRITE_APP_PROTOCOL,
    READ_PROTOCOL_INFO,
    HANDLE_PROTOCOL_VERSION,
    WRITE_IDD_AND_AT,
    READ_RANDOM_NONCE,
    ENABLE_INDICATION,
    WRITE_SIGNED_RANDOM,
    PROCESS_OK;
}
