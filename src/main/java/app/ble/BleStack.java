/*
 * Relays hex packets from a remote device through a LinkStack for one card session over BLE.
 * setKey starts a session: it stores the session, creates a fresh LinkStack, registers a broadcast
 * receiver for GATT events and enables notifications. Each data broadcast goes to handleData,
 * which decodes the hex, asks the stack for a reply and writes that reply to a characteristic of
 * the first GATT service. A disconnection, a stack failure or disconnect() all end in
 * resetConnection, which drops the stack and reports the outcome to the StateListener through
 * checkAccessStatus. The receiver, gattState and errorCode are shared between these paths.
 */
package app.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Pair;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

import java.util.List;
import java.util.UUID;

/**
 * Bluetooth Low Energy connection which exchanges data through a {@link LinkStack}.
 */
public class BleStack extends AbstractBleConnection implements KeySource,
		CoordinatorCallbacks {

	private final Logger log = LoggerFactory.getLogger(BleStack.class);
	/**
	 * This is null until setKey creates it and again after resetConnection. handleData treats a
	 * null stack as an unrecoverable error.
	 */
	private LinkStack stack;
	private final StateListener callback;

	// Error code reported by checkAccessStatus() when no status is available.
	private int errorCode = 400;

	/**
	 * Construct a new stack.
	 *
	 * @param context Android context
	 * @param service BLE service to use for writing and reading
	 * @param callback The callback to notify about the connection result
	 * @param state the state associated with this stack
	 */
	public BleStack(Context context, JustinBleService service,
					StateListener callback, ConnectionState state) {
		super(context, service, state);
		this.callback = callback;
	}

	/**
	 * Passes one received hex payload to the current stack and writes its response
	 * to the Bluetooth Low Energy characteristic.
	 * @param data The hex payload received from the device.
	 */
	private void handleData(String data) {
		try {
			if (stack == null)
				throw new StackStateException(
						"StackCoordinator error: NO stack initialized");

			if (!HexUtils.isHex(data))
				throw new StackStateException(
						"StackCoordinator error: Received non-hex data!");

			// The decoded bytes go to the stack as one unit. The returned reply is what must be
			// written back, and any exception the stack throws is sorted by the catch blocks
			// below.
			byte[] rsp = stack.send(HexUtils.hexToBytes(data));

			// Send the response back
			Maybe<List<BluetoothGattService>> sm = Maybe.ofNullable(service
					.getSupportedGattServices());
			// Only the first supported GATT service is used. A null or empty service list is
			// reported as a generic failure, which leads to error code 413.
			if (!sm.isPresent() || sm.get().size() < 1)
				throw new Exception("Gatt service not found");

			// If the service lacks this characteristic, getCharacteristic returns null and
			// setValue throws. The generic catch also maps that case to 413.
			BluetoothGattCharacteristic cws = sm.get().get(0)
					.getCharacteristic(
							UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17"));

			cws.setValue(rsp);
			if (!service.writeCharacteristic(cws)) {
				throw new StackStateException(
						"StackCoordinator error: Couldn't write Bluetooth Low Energy characteristic");
			}
			// On success the method returns here, so the error code and reset below are skipped.
			return;
		} catch (StackStateException e) {
			log.logDebug("Unrecoverable stack error: " + e.getLocalizedMessage());
		} catch (UnknownStackVersionException e) {
			log.logDebug("Unknown stack version identified");
			// This branch returns early so that the 412 it sets is not overwritten by the 413
			// applied to every other failure.
			setErrorCode(412);
			resetConnection();
			return;
		} catch (ScanException e) {
			log.logDebug("Invalid key: " + e.getLocalizedMessage());
		} catch (Exception e) {
			log.logDebug("Unknown Bluetooth Low Energy error");
		}

		// Default error code for any other stack failure.
		setErrorCode(413);

		// Any failure ends the session, and the reset also reports the error code to the callback
		// through checkAccessStatus.
		resetConnection();
	}

	/**
	 * Enables notifications on the characteristic the device writes its data to.
	 */
	private void enableNotifications() {
		Maybe<List<BluetoothGattService>> sm = Maybe.ofNullable(service
				.getSupportedGattServices());

		// When no service is found this method does nothing, so notifications stay off and no data
		// broadcasts arrive.
		if (!sm.isPresent() || sm.get().size() < 1)
			return;

		BluetoothGattCharacteristic cr = sm.get().get(0).getCharacteristic(
				UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"));

		service.setCharacteristicNotification(cr, true);
	}

	/**
	 * Cleans up the current stack session and reports the access status. This method is
	 * called when the connection is terminated with the server or the stack fails.
	 */
	private void resetConnection() {
		// With the stack cleared, a new setKey is needed before handleData can relay data again.
		stack = null;

		unregisterReceiver();
		// checkAccessStatus reports to the callback before the running flag is cleared. It reads
		// session, so it needs setKey to have run first.
		checkAccessStatus();

		gattState.setConnected(false);
		gattState.setRunning(false);
	}

	/**
	 * Registers the broadcast receiver for the Bluetooth Low Energy GATT events. This
	 * method is called when the connection is initialized with the server.
	 */
	private void registerReceiver() {
		// The receiver is created once and reused for later sessions.
		if (receiver == null) {
			receiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					// Once gattState is no longer running, every broadcast is answered with a 407
					// failure and its action is ignored.
					if (!gattState.isRunning()) {
						callback.onFailure(new BleException(407), false);
						return;
					}

					String action = intent.getAction();

					if ("com.saltosystems.bluetooth.ACTION_GATT_CONNECTED".equals(action)) {
						log.logInfo("ACTION_GATT_CONNECTED received");
						gattState.setConnected(true);
					} else if ("com.saltosystems.bluetooth.ACTION_GATT_DISCONNECTED"
							.equals(action)) {
						log.logInfo("ACTION_GATT_DISCONNECTED received");
						resetConnection();
					} else if ("com.saltosystems.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR"
							.equals(action)) {
						log.logInfo("ACTION_GATT_WROTE_DESCRIPTOR received");
					} else if ("com.saltosystems.bluetooth.ACTION_DATA_AVAILABLE"
							.equals(action)) {

						String data = intent
								.getStringExtra("com.saltosystems.bluetooth.EXTRA_DATA");
						log.logInfo("ACTION_DATA_AVAILABLE: " + data);
						// The payload arrives as a hex string extra. handleData validates it and
						// answers over the write characteristic.
						handleData(data);
					} else if ("com.saltosystems.bluetooth.ACTION_DATA_WRITE_FINISHED"
							.equals(action)) {

						log.logInfo("ACTION_DATA_WRITE_FINISHED");
                        // Clears the connected flag that setKey set when the session started.
                        connected = false;
					}

				}

			};
		}

		IntentFilter filter = BleProtocols.buildGattIntentFilter();
		context.registerReceiver(receiver, filter);
	}

	/**
	 * Retrieves the current session.
	 */
	@Override
    public CardSession getKey() {
		// Returns the session stored by setKey, which is null before the first setKey.
		return session;
	}

	@Override
	public Pair<CardSession, Boolean> getKeyWithWriteRight(String data) {
		// Every call fails, because this class supports only sessions without write rights.
		throw new UnsupportedOperationException(
				"This version only supports non rw keys");
	}

	@Override
	public void setKey(CardSession key) {
		session = key;
		connected = true;

		// A new LinkStack for each key means no protocol state carries over from an earlier
		// session.
		stack = new LinkStack(this, this);

		// The receiver is unregistered before it is registered again, so a repeated setKey
		// re-registers the same receiver object.
		unregisterReceiver();
		registerReceiver();

		// Notifications are enabled last, so the receiver is already listening when the device
		// starts sending.
		enableNotifications();
	}

	@Override
	public void disconnect() {
		super.disconnect();
		// Only a session still marked running is reset, so a disconnect after the session has
		// already ended does not report its status a second time.
		if (gattState.isRunning()) {
			resetConnection();
		}
	}

	public void checkAccessStatus() {

		// The status comes from the session entry for CODE_11. session must be non-null, so this
		// method only makes sense after setKey.
		byte[] responseData = session
				.getEntry(
						new ByteArrayValue(ByteArrayValue.CODE_11)
				).getData();

		StatusPayload status = new StatusPayload(responseData);

		boolean goodSession = false;
		// A status that ResponseCode maps to ACCEPTED or REJECTED counts as a completed exchange.
		// Both go to onSuccess, so a rejection is still a success here.
		if (status.getStatus() != null) {
			ResponseCode.Status type = ResponseCode.fromByte(status.getStatus().byteValue());
			if (type == ResponseCode.Status.ACCEPTED || type == ResponseCode.Status.REJECTED) {
				callback.onSuccess(status);
				return;
			}
            // Other status values map to fixed codes: a status of 1 gives 414 and a status of 5
            // gives 402, provided ResponseCode maps neither to ACCEPTED or REJECTED. Any other
            // status falls through to 400, and goodSession stays false whenever a status was
            // present.
            switch (status.getStatus()) {
                case 1:
                    callback.onFailure(new BleException(414), goodSession);
                    return;
                case 5:
                    callback.onFailure(new BleException(402), goodSession);
                    return;
            }
			callback.onFailure(new BleException(400), goodSession);
		} else {
			// Without a status, the stored error code is reported. It is 400 unless handleData set
			// 412 or 413, and goodSession reflects whether the connection is still counted as
			// connected.
			goodSession = isConnected();
			callback.onFailure(new BleException(errorCode), goodSession);
		}

	}

	/**
	 * Sets the code that the next status-less checkAccessStatus reports. Nothing in this class
	 * resets it between sessions.
	 */
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
}
