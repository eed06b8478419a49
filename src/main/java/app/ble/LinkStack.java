/*
 * Builds a two-layer stack, a protocol layer made from the callbacks and key source with a
 * FrameEncoder on top, and sends data by returning the FrameEncoder's encoding of it.
 */
package app.ble;

public class LinkStack {
    private final Logger log = LoggerFactory.getLogger(LinkStack.class);

    private final FrameEncoder upperLayer;
    private final JustinProtocol lowerLayer;

    public LinkStack(CoordinatorCallbacks callCallbacks, KeySource keyProvider) {
        log.logInfo("Initializing JustinStack0100 layer");

        this.lowerLayer = new JustinProtocol(callCallbacks, keyProvider);
        // The lower layer is created first because FrameEncoder takes it as its argument.
        this.upperLayer = new FrameEncoder(this.lowerLayer);

        log.logInfo("JustinStack0100 layer initialized");
    }

    public byte[] send(byte[] data) {
        return this.upperLayer.encode(data);
    }
}
