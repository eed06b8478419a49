package app.ble;

public interface ChannelHandler {
    void onDataReceived();
    /**
     * Turns a key array into a byte array for the current mode.
     */
    byte[] processCommand(byte[] key);
    void cleanUp();
    void setErrorCode(int mode);
}
