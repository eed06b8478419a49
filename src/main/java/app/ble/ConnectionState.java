package app.ble;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds whether the connection is connected and whether it is running.
 */
public class ConnectionState {

    private final Logger log = LoggerFactory.getLogger(ConnectionState.class);

    /**
     * Connected and running are independent flags. Each setter changes only its own flag.
     */
    private final AtomicBoolean connected = new AtomicBoolean();
    private final AtomicBoolean running = new AtomicBoolean();

    /**
     * Set whether the connection is connected or not.
     *
     * @param connected true or false.
     */
    public void setConnected(boolean connected) {
        // Every call is logged, including one that sets the same value again.
        log.logInfo("SetConnected: " + connected);
        this.connected.set(connected);
    }

    /**
     * @return <code>true</code> if the connection is connected, <code>false</code> otherwise.
     */
    public boolean isConnected() {
        return connected.get();
    }

    /**
     * Set whether the connection is running or not.
     *
     * @param running true or false.
     */
    public void setRunning(boolean running) {
        log.logInfo("SetRunning: " + running);
        this.running.set(running);
    }

    /**
     * @return <code>true</code> if the connection is running, <code>false</code> otherwise.
     */
    public boolean isRunning() {
        return running.get();
    }

}
