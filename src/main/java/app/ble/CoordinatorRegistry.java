/*
 * Picks a handshake handler for a discovered device, keeps one handler per advertisement kind in a
 * static map that is never cleared, and sends the device to it. A non-connectable device gets the
 * legacy handler; a null or connectable device gets the BLUEnet one.
 */
package app.ble;

import android.content.Context;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

import java.util.concurrent.ConcurrentHashMap;

public class CoordinatorRegistry {

    private static final ConcurrentHashMap<AdvertisementType, StackInterface> coordinators = new ConcurrentHashMap<>();

    public static StackInterface getCoordinator(final Context context, final JustinBleService service, final DiscoveredDevice device) {
        final Logger log = LoggerFactory.getLogger(CoordinatorRegistry.class);
        AdvertisementType type;
        BaseConnection newCoordinator;
        if (device != null && !device.isConnectable()) {
            log.logInfo("Legacy advertisement");
            type = AdvertisementType.LEGACY;
            newCoordinator = new ProtocolHandshakeHandler(context, service, device);
        } else {
            log.logInfo("BLUEnet advertisement");
            type = AdvertisementType.BLUENET;
            newCoordinator = new BluenetHandshakeHandler(context, service, device);
        }
        // A handler is built on every call but only the first per kind is stored; later ones are
        // dropped and the stored one receives the device.
        coordinators.putIfAbsent(type, newCoordinator);
        StackInterface coordinator = coordinators.get(type);
        if (coordinator != null) {
            coordinator.send(device);
        }
        return coordinator;
    }

    private enum AdvertisementType {
        LEGACY,
        BLUENET

    }

}
