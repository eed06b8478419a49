package app.ble;

public interface ChannelHandler {
    void onDataReceived();
    /**
     * Answers a command APDU with its response APDU.
     */
    byte[] processCommand(byte[] commandApdu);
    void cleanUp();
    void setErrorCode(int errorCode);
}
