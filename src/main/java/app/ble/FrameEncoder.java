/*
 * Forwards each frame to the protocol's processCommand with the flag false and returns its reply
 * bytes unchanged.
 */
package app.ble;

/**
 * Passes each frame a lock sends to the protocol layer and returns its answer.
 */
public class FrameEncoder {
    private final JustinProtocol protocol;

    public FrameEncoder(JustinProtocol protocol) {
        this.protocol = protocol;
    }

    public byte[] encode(byte[] frame) {
        return protocol.processCommand(frame, false);
    }
}
