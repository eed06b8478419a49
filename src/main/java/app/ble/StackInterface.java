package app.ble;


/**
 * Public API which handles the Bluetooth Low Energy communication with a
 * remote device.
 */
public interface StackInterface {
    /**
     * Opens this stack.
     */
    void open();

    /**
     * Passes a discovered device to this stack. See also {@link #open()}.
     *
     * @param data The discovered device.
     */
    void send(DiscoveredDevice data);


	/**
	 * Performs a Bluetooth Low Energy connection for the given session,
	 * reporting the result to the given callback.
	 *
	 */
	void connect(CardSession session, int timeout, StateListener callback);

}
