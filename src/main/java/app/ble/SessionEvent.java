/*
 * Event identifiers for the session state machine. Each transition in BleHandshakeController is
 * keyed by one of them.
 */
package app.ble;

public enum SessionEvent implements EventId {
    unexpectedResponse,
    connectedWithServices,
    writeAppProtocol,
    readProtocolInfo,
    receivedProtocolInfo,
    enableIndication,
    writeIddAndAt,
    writeIddAndAtAck,
    writeRandomSigned,
    writeRandomSignedAck,
    disconnect
}
