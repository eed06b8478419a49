package app.ble;

public class LinkStack {
    private final Logger log = LoggerFactory.getLogger(LinkStack.class);

    private final FrameEncoder upperLayer;
    private final JustinProtocol lowerLayer;

    public LinkStack(CoordinatorCallbacks callCallbacks, KeySource keyProvider) {
        log.logInfo("Initializing JustinStack0100 layer");

        // The protocol layer is built first because the frame encoder wraps it; send only talks to
        // the encoder.
        this.lowerLayer = new JustinProtocol(callCallbacks, keyProvider);
        this.upperLayer = new FrameEncoder(this.lowerLayer);

        log.logInfo("JustinStack0100 layer initialized");
    }

    public byte[] send(byte[] data) {
        return this.upperLayer.encode(data);
    }
}
