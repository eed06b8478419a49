package app.ble;

public interface ChannelHandler {
    void start();
    /**
     * Turns a key array into a byte array for the current mode.
     */
    byte[] process(byte[] key);
    void stop();
    void setMode(int mode);
}
