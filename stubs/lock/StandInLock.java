/*
 * Stands in for a SALTO lock, a BLE peripheral, on Robolectric's Bluetooth shadows. It advertises
 * (with BLUEnet manufacturer data, or as a legacy lock with only its service UUID), offers the
 * JustIN service, answers the protocol-info read with its version and plays its side of the
 * session: for 0100 the nonce handshake, for 0200 the READ TAG, WRITE TAG (audit) and CLOSE
 * commands. It ends with its result byte (2 opens, 3 rejects) and disconnects.
 */
package lock;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class StandInLock {
    private static final String BASE = "-E2E3-BC82-4C72-929D0D29CA17";
    private static final UUID SERVICE = UUID.fromString("B6E60001" + BASE);
    private static final UUID READ = UUID.fromString("B6E60002" + BASE);
    private static final UUID WRITE = UUID.fromString("B6E60003" + BASE);
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final Map<String, StandInLock> IN_RANGE = new HashMap<>();

    private final String address;
    private final String version;
    private final boolean bluenet;
    private final byte result;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Queue<byte[]> commands = new ArrayDeque<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private BluetoothGattCharacteristic read;
    private boolean started;

    /**
     * @param version "0100" or "0200", as the protocol-info read gives it
     * @param bluenet true for a BLUEnet advertisement, false for a legacy one
     * @param result  the lock's result byte for the opening
     */
    public StandInLock(String address, String version, boolean bluenet, byte result) {
        this.address = address;
        this.version = version;
        this.bluenet = bluenet;
        this.result = result;
    }

    /**
     * Puts the lock in range: its advertisement is there for every scan, and each GATT connection
     * to its address reaches it.
     */
    public StandInLock placeInRange(Context context) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.write(new byte[]{2, 0x01, 0x06, 2, 0x0A, -8}, 0, 6);
        if (bluenet) {
            ad.write(new byte[]{6, (byte) 0xFF, (byte) 0x99, 0x01, 0x01, 0x00, 0x03}, 0, 7);
        } else {
            ad.write(new byte[]{17, 0x07}, 0, 2);
            for (int i = 0; i < 16; i++) {
                ad.write((int) ((i < 8 ? SERVICE.getLeastSignificantBits() : SERVICE.getMostSignificantBits()) >> (8 * (i % 8))));
            }
        }
        ScanResult advertisement = new ScanResult(device, bluenet ? 1 : 0, 1, 0, 255, -8, -50, 0,
                ScanRecord.parseFromBytes(ad.toByteArray()), 0L);
        IN_RANGE.put(address, this);
        advertise(shadowOf(adapter.getBluetoothLeScanner()), advertisement);
        return this;
    }

    /**
     * Every 100 ms each running scan hears the advertisement, until another lock takes the address.
     */
    private void advertise(ShadowBluetoothLeScanner scanner, ScanResult advertisement) {
        if (IN_RANGE.get(address) != this) return;
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
        }
        handler.postDelayed(() -> advertise(scanner, advertisement), 100);
    }

    private void onConnect(BluetoothGatt gatt) {
        this.gatt = gatt;
        started = false;
        commands.clear();
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        phone = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        read = new BluetoothGattCharacteristic(READ, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PERMISSION_READ);
        read.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        int v = Integer.parseInt(version, 16);
        read.setValue(new byte[]{0x01, (byte) (v >> 8), (byte) v});
        service.addCharacteristic(read);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(read);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                phone.onCharacteristicWrite(g, c, status);
                onWrite(c.getValue());
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                phone.onDescriptorWrite(g, d, status);
                if ("0200".equals(version)) {
                    started = true;
                    commands.add(new byte[]{0x02, 0x01});
                    commands.add(new byte[]{0x03, 0x0B, result});
                    commands.add(new byte[]{0x01, result});
                    send(commands.poll());
                }
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                phone.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                phone.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                phone.onCharacteristicRead(g, c, status);
            }
        });
        handler.post(() -> shadow.notifyConnection(address));
    }

    /**
     * What the phone wrote: the 0100 IDD (0x02) and signed nonce (0x04), or its answer to the last
     * 0200 command; after the answer to CLOSE the lock disconnects.
     */
    private void onWrite(byte[] value) {
        if ("0100".equals(version) && value.length > 1 && value[0] == 0x02) {
            byte[] nonce = new byte[17];
            new SecureRandom().nextBytes(nonce);
            nonce[0] = 0x03;
            send(nonce);
        } else if ("0100".equals(version) && value.length == 17 && value[0] == 0x04) {
            send(new byte[]{0x05, result});
            disconnect();
        } else if (started) {
            // In 0200 the content of the phone's answers is never read. Each write just sends the
            // next fixed command, and a write after CLOSE has been sent disconnects.
            if (commands.isEmpty()) {
                disconnect();
            } else {
                send(commands.poll());
            }
        }
    }

    private void send(byte[] value) {
        BluetoothGatt current = gatt;
        BluetoothGattCharacteristic characteristic = read;
        handler.post(() -> {
            if (!shadowOf(current).isClosed()) {
                characteristic.setValue(value);
                phone.onCharacteristicChanged(current, characteristic, value);
            }
        });
    }

    private void disconnect() {
        BluetoothGatt current = gatt;
        handler.post(() -> {
            if (!shadowOf(current).isClosed()) shadowOf(current).notifyDisconnection(address);
        });
    }
}
