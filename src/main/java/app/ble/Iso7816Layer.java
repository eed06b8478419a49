/*
 * Turns ISO 7816-4 style command APDUs into complete requests for an HceStackCoordinator, and
 * splits its replies back into response APDUs. processCommand parses each packet and acts on the
 * current state of a small state machine. MULTI_REQ parts are buffered, and a SIMPLE_REQ completes
 * the request and triggers a second loop pass in PROCESS. In that pass the coordinator's reply is
 * either returned whole with 0x90 0x00 or cut into chunks that later GET_RESP commands fetch. Any
 * parse error or rejected transition releases the coordinator, clears buffers and state, and
 * answers 0x6F 0x00.
 */
package app.ble;

/**
 * Handles ISO 7816-4 APDU exchange on top of a lower stack layer, splitting long
 * requests and responses into several packets.
 */
public class Iso7816Layer implements ChannelHandler {

    /**
     * Available ISO-7816-4 commands
     */
    private enum ApduType {
        /**
         * GET_RESP command - requests the next part of a split response.
         */
        GET_RESP,
        /**
         * SIMPLE_REQ command - a complete request, or the last part of a split one.
         */
        SIMPLE_REQ,
        /**
         * MULTI_REQ command - one part of a split request.
         */
        MULTI_REQ
    }

    /**
     * ISO-7816-4 layer states
     */
    private enum State implements Labeled {
        /**
         * The initial state.
         */
        SELECTED,
        /**
         * Parts of a split request are being collected in a buffer.
         */
        MULTI_RECV,
        /**
         * The layer is processing data.
         */
        PROCESS,
        /**
         * Sending back data to the client application. GET_RESP commands are expected.
         */
        MULTI_SEND
    }

    /**
     * The operation whose state this layer's state machine keeps
     */
    private LayerOperation operation;

    /**
     * The logger object for debugging purposes
     */
    private final Logger log = LoggerFactory.getLogger(Iso7816Layer.class);

    /**
     * The lower layer of the stack, which processes the complete requests.
     */
    public HceStackCoordinator transport;

    // Temporal buffers for data processing:
    /**
     * Storage buffer for the parts of a split request received so far.
     */
    private byte[] multiReqBuffer;
    /**
     * Storage buffer for the response data that still has to be sent back.
     */
    private byte[] multiSendBuffer;
    /**
     * The complete request which is passed to the lower layer once it has been received.
     */
    private byte[] requestData;
    /**
     * Maximum response data length per packet, taken from the Le byte.
     */
    private int expectedLe = -1;

    /**
     * Construct and initialize a new layer.
     *
     * @param ver The stack version passed to the lower layer.
     */
    public Iso7816Layer(StackVersionDetector.StackVersion ver) {
        log.logInfo("Initializing ISO-7816-4 layer");
        // The state machine must exist before reset(), which sets the current state through
        // operation, the field that the build call assigns.
        buildStateMachine();
        transport = new HceStackCoordinator(ver);
        reset();
        log.logInfo("ISO-7816-4 layer initialized");
    }

    /**
     * Events that trigger the transitions of this layer's state machine
     */
    private enum Event implements EventId {
        /**
         * Performed when a disconnect event is triggered
         */
        onDisconnected,
        /**
         * Select event, not used by the transitions of this layer
         */
        onSelect,
        /**
         * Performed when a MULTI_REQ command is received
         */
        onMultiReq,
        /**
         * Performed when a SIMPLE_REQ command is received
         */
        onSimpleReq,
        /**
         * Performed when a response has been divided into several packets.
         */
        onMultiRsp,
        /**
         * Performed when a response has been sent as a single response.
         */
        onSimpleRsp
    }

    /**
     * The operation of this layer's state machine.
     */
    private class LayerOperation extends BleOperation {

    }

    /**
     * Builds the state machine to use for this layer, starting with the initial state
     * SELECTED. The builder shows all possible transitions within states. All transitions
     * are triggered by a unique {@link Event} starting with the prefix "on".
     */
    private void buildStateMachine() {
        // SELECTED is the starting state, and reset and cleanUp also return the machine to it.
        StateMachineBuilder smb = StateMachineBuilder.startAt(State.SELECTED);

        // As nested here, each then() lists the moves out of the state just reached: SELECTED goes
        // to MULTI_RECV or PROCESS, and MULTI_RECV goes to PROCESS or back to SELECTED. PROCESS
        // goes to SELECTED or MULTI_SEND, and MULTI_SEND goes back to SELECTED. processCommand
        // resets the layer when a transition is rejected with InvalidTransitionException.
        smb.withTransitions(new Transition[]{
                StateMachineBuilder.on(Event.onMultiReq)
                        .to(State.MULTI_RECV)
                        .then(
                                StateMachineBuilder.on(Event.onSimpleReq)
                                        .to(State.PROCESS)
                                        .then(),
                                StateMachineBuilder.on(Event.onDisconnected)
                                        .to(State.SELECTED)
                                        .then()
                        ),
                StateMachineBuilder.on(Event.onSimpleReq)
                        .to(State.PROCESS)
                        .then(
                                StateMachineBuilder.on(Event.onSimpleRsp)
                                        .to(State.SELECTED)
                                        .then(),
                                StateMachineBuilder.on(Event.onMultiRsp)
                                        .to(State.MULTI_SEND)
                                        .then(
                                                StateMachineBuilder.on(Event.onSimpleRsp)
                                                        .to(State.SELECTED)
                                                        .then(),
                                                StateMachineBuilder.on(Event.onDisconnected)
                                                        .to(State.SELECTED)
                                                        .then()
                                        ),
                                StateMachineBuilder.on(Event.onDisconnected)
                                        .to(State.SELECTED)
                                        .then()
                        )
        }).withListener(new MachineListener()).build(operation = new LayerOperation());
    }

    /**
     * Forwards the notification to the lower layer.
     */
    @Override
    public void onDataReceived() {
        transport.onDataReceived();
    }

    /**
     * Checks the given bytes and returns the kind of APDU they form.
     *
     * @param input The input APDU in bytes
     * @return The type of the given APDU
     */
    private ApduType parseApdu(byte[] input) {
        // [0] CLA, [1] INS, [2] P1, [3] P2, [4] Lc/Le, [5..] data
        if (input.length < 5)
            throw new StackStateException("Invalid ISO-7816-4 packet length");

        // CLA 0x00 covers GET_RESP and SIMPLE_REQ, while CLA 0x10 is reserved for MULTI_REQ.
        if (input[0] == 0x00) {
            // For GET_RESP only P1, P2 and a nonzero Le are checked. The Le value itself does not
            // set the chunk size later.
            if (input[1] == (byte) 0xc0) {
                // Valid GET_RESP command
                if (input[2] != 0x00)
                    throw new StackStateException("Invalid ISO-7816-4 GET_REST P1 byte");
                if (input[3] != 0x00)
                    throw new StackStateException("Invalid ISO-7816-4 GET_REST P2 byte");
                if ((input[4] & 0xff) < 1)
                    throw new StackStateException("Invalid ISO-7816-4 GET_REST Le byte");

                return ApduType.GET_RESP;
            }
            // Check for SIMPLE_REQ
            int lcBytes = (input[4] & 0xff);
            if (lcBytes < 1)
                throw new StackStateException(
                        "Invalid ISO-7816-4 SIMPLE_REQ Lc byte");
            // A SIMPLE_REQ is the header, then Lc data bytes, then a trailing Le byte, so its
            // length is Lc + 6. For example, 00 A4 00 00 02 11 22 10 has Lc 2, length 8 and Le
            // 0x10. INS, P1 and P2 are not checked for this command.
            if (input.length == lcBytes + 6)
                return ApduType.SIMPLE_REQ;

            throw new StackStateException("Unknown ISO-7816-4 command");
        }
        if (input[0] != 0x10)
            throw new StackStateException("Invalid ISO-7816-4 packet");

        // Else it has to be MULTI_REQ
        if (input[1] != (byte) 0xc2)
            throw new StackStateException(
                    "Invalid ISO-7816-4 MULTI_REQ INS byte");

        if (input[2] != 0x00)
            throw new StackStateException("Invalid ISO-7816-4 MULTI_REQ P1 byte");
        if (input[3] != 0x00)
            throw new StackStateException("Invalid ISO-7816-4 MULTI_REQ P2 byte");
        int lcBytes = (input[4] & 0xff);
        if (lcBytes < 1)
            throw new StackStateException("Invalid ISO-7816-4 MULTI_REQ Lc byte");
        // A MULTI_REQ has no Le byte, so its length is exactly 5 + Lc; a part carrying 3 data
        // bytes is 8 bytes long.
        if (input.length != 5 + lcBytes)
            throw new StackStateException(
                    "Invalid ISO-7816-4 MULTI_REQ packet length");

        return ApduType.MULTI_REQ;
    }

    /**
     * Returns a generic error response.
     *
     * @return The status bytes 0x6f 0x00.
     */
    private byte[] errorResponse() {
        // Returned after any parse failure or rejected transition, together with a full reset of
        // the layer.
        return new byte[]{(byte) 0x6f, 0x00};
    }

    /**
     * Returns an error response for a command.
     *
     * @return The status bytes 0x66 0x00.
     */
    public static byte[] errorCommandResponse() {
        return new byte[]{(byte) 0x66, 0x00};
    }

    /**
     * Appends the success status to the given data.
     *
     * @param bytes The data to include on the response.
     * @return The data followed by 0x90 0x00.
     */
    private byte[] appendSuccess(byte[] bytes) {
        // The result is two bytes longer than the input, and an empty input gives just 0x90 0x00.
        byte[] big = new byte[bytes.length + 2];
        byte[] small = new byte[]{(byte) 0x90, 0x00};

        System.arraycopy(bytes, 0, big, 0, bytes.length);
        System.arraycopy(small, 0, big, bytes.length, 2);
        return big;
    }

    /**
     * Returns a success response without data.
     *
     * @return The status bytes 0x90 0x00.
     */
    private byte[] successResponse() {
        return new byte[]{(byte) 0x90, 0x00};
    }

    /**
     * Appends to the given data the status telling that more data can be fetched
     * using GET_RESP commands.
     *
     * @param data The data to send at this moment
     * @param le   How much data is still remaining to send using GET_RESP commands
     * @return The data followed by 0x61 and the remaining length
     */
    private byte[] appendLe(byte[] data, int le) {
        // The second status byte tells how many bytes are still waiting; with 108 left, the packet
        // ends in 0x61 0x6C.
        byte[] big = new byte[data.length + 2];
        byte[] small;

        // Remaining lengths above 255 are reported as 0xff
        if (le > 255) {
            small = new byte[]{(byte) 0x61, (byte) 0xff};
        } else {
            small = new byte[]{(byte) 0x61, (byte) le};
        }

        System.arraycopy(data, 0, big, 0, data.length);
        System.arraycopy(small, 0, big, data.length, 2);
        return big;
    }

    /**
     * Given an APDU represented by bytes, it reads the data whose length is given by the
     * Lc byte.
     *
     * @param bytes The APDU in bytes.
     * @return The data of the APDU.
     */
    private byte[] extractData(byte[] bytes) {
        // [0] CLA, [1] INS, [2] P1, [3] P2, [4] Lc, [5..] data
        if (bytes.length < 6)
            throw new StackStateException(
                    "Trying to extract data but it's not long enough to have data!");
        // Copies exactly Lc bytes starting at offset 5, so the trailing Le byte is left out. It is
        // only called for SIMPLE_REQ packets, whose length parseApdu has already matched to Lc.
        int size = bytes[4] & 0xff;
        if (size < 1)
            throw new StackStateException(
                    "Trying to extract data but size is invalid!");

        byte[] data = new byte[size];
        System.arraycopy(bytes, 5, data, 0, data.length);
        return data;
    }

    /**
     * Cleans up this layer for being reused again with the same state machine object.
     */
    private void reset() {
        // requestData is left as it is, because it is replaced before the next PROCESS pass.
        operation.setCurrentState(State.SELECTED);
        multiReqBuffer = null;
        multiSendBuffer = null;
        expectedLe = -1;
    }

    /**
     * Processes the given ISO-7816 command and returns a proper response. The ISO
     * command is evaluated based on the current state machine state.
     *
     * @param input The ISO-7816 command
     * @return The ISO-7816 response
     */
    @Override
    public byte[] processCommand(byte[] input) {
        // Defaults to the generic error in case no branch sets the output.
        byte[] output = errorResponse();
        boolean finished = false;
        // The loop runs at most twice. A SIMPLE_REQ sets finished to false after moving to
        // PROCESS, and the second pass, which first sets finished back to true, computes the reply
        // from the same input.
        while (!finished) {
            finished = true;

            State currentState = (State) operation.getCurrentState();

            try {
                // Every pass parses the input again, so the PROCESS pass also relies on the input
                // being a valid APDU.
                ApduType apduType = parseApdu(input);
                switch (currentState) {
                    case SELECTED:
                        // SIMPLE_REQ or MULTI_REQ
                        log.logInfo("ISO-7816-4 layer (SELECTED), treating data: "
                                + ByteUtils.toHexString(input));
                        switch (apduType) {
                            case GET_RESP:
                                log.logInfo("ISO-7816-4 layer (SELECTED), got GET_RESP");
                                // A GET_RESP with no pending response is a protocol error and
                                // resets the layer.
                                throw new StackStateException("Invalid command!");

                            case MULTI_REQ:
                                log.logInfo("ISO-7816-4 layer (SELECTED), got MULTI_REQ");
                                // Lc size
                                int size = input[4] & 0xff;
                                if (size < 1)
                                    throw new StackStateException("Invalid Lc size!");
                                // The first part starts a fresh buffer, which discards anything
                                // left over from an aborted exchange.
                                multiReqBuffer = new byte[size];
                                System.arraycopy(input, 5, multiReqBuffer, 0, size);
                                output = successResponse();
                                // finished stays true, so the caller gets 0x90 0x00 and is
                                // expected to send the next part.
                                operation.deliver(Event.onMultiReq);
                                finished = true;
                                break;

                            case SIMPLE_REQ:
                                log.logInfo("ISO-7816-4 layer (SELECTED), got SIMPLE_REQ");
                                // Le is the last byte, and 0 is rejected. Larger values are capped
                                // so that a chunk never exceeds 196 data bytes: Le 0xFF gives 196
                                // and Le 0x40 gives 64.
                                int le = (input[input.length - 1] & 0xff);
                                if (le < 1)
                                    throw new StackStateException("Invalid Le size!");
                                // Response packets carry at most 196 bytes of data
                                expectedLe = Math.min(le, 196);
                                requestData = extractData(input);
                                operation.deliver(Event.onSimpleReq);
                                // A second pass, now in PROCESS, produces the reply to this same
                                // command.
                                finished = false;
                                break;
                        }
                        break;
                    case MULTI_RECV:
                        // Further MULTI_REQ parts or the closing SIMPLE_REQ
                        log.logInfo(
                                "ISO-7816-4 layer (MULTI_RECV), treating data: " +
                                        ByteUtils.toHexString(input)
                        );
                        switch (apduType) {
                            case MULTI_REQ:
                                log.logInfo("ISO-7816-4 layer (MULTI_REQ), got MULTI_REQ");
                                // Lc size
                                int size = input[4] & 0xff;
                                if (size < 1)
                                    throw new StackStateException("Invalid Lc size!");

                                // Each further part is appended by copying into a new array that
                                // is one part longer; parts of 10 and 20 bytes give a 30-byte
                                // buffer.
                                byte[] multi = new byte[multiReqBuffer.length + size];
                                System.arraycopy(multiReqBuffer, 0, multi, 0, multiReqBuffer.length);
                                System.arraycopy(input, 5, multi, multiReqBuffer.length, size);
                                multiReqBuffer = multi;
                                output = successResponse();
                                finished = true;
                                break;

                            case GET_RESP:
                                log.logInfo("ISO-7816-4 layer (MULTI_RECV), got GET_RESP");
                                throw new StackStateException("Invalid command!");

                            case SIMPLE_REQ:
                                log.logInfo("ISO-7816-4 layer (MULTI_WRITE), got MULTI_WRITE");
                                // Lc size
                                size = input[4] & 0xff;
                                if (size < 1)
                                    throw new StackStateException("Invalid Lc size!");

                                // This local variable shadows the field. Only this.expectedLe,
                                // capped at 196 below, is used for chunking.
                                int expectedLe = (input[input.length - 1] & 0xff);
                                if (expectedLe < 1)
                                    throw new StackStateException("Invalid Le size!");
                                // Response packets carry at most 196 bytes of data
                                this.expectedLe = Math.min(expectedLe, 196);

                                // The closing SIMPLE_REQ's own data comes after all buffered
                                // parts, which completes the request.
                                byte[] data = new byte[multiReqBuffer.length + size];
                                System.arraycopy(multiReqBuffer, 0, data, 0, multiReqBuffer.length);
                                System.arraycopy(input, 5, data, multiReqBuffer.length, size);
                                requestData = data;
                                // The buffer is cleared because its contents now live in
                                // requestData.
                                multiReqBuffer = null;
                                operation.deliver(Event.onSimpleReq);
                                finished = false;
                                break;
                        }
                        break;
                    case PROCESS:
                        log.logInfo(
                                "ISO-7816-4 layer (PROCESS), treating data: " +
                                        ByteUtils.toHexString(input)
                        );

                        // The coordinator receives the whole request at once and returns the whole
                        // reply before any splitting.
                        byte[] completeData = transport.processApdu(requestData);
                        // Replies longer than expectedLe are split. With expectedLe 196 and a
                        // 500-byte reply, this packet carries 196 bytes plus 0x61 0xFF, and 304
                        // bytes wait in multiSendBuffer.
                        if (completeData.length > expectedLe) {
                            byte[] leData = new byte[expectedLe];
                            System.arraycopy(completeData, 0, leData, 0, expectedLe);
                            multiSendBuffer = new byte[completeData.length - expectedLe];
                            System.arraycopy(completeData, expectedLe, multiSendBuffer, 0, completeData.length - expectedLe);
                            output = appendLe(leData, completeData.length - this.expectedLe);
                            operation.deliver(Event.onMultiRsp);
                        } else {
                            // A reply that fits, including an empty one, is returned whole with
                            // 0x90 0x00, and the machine goes back to SELECTED.
                            output = appendSuccess(completeData);
                            operation.deliver(Event.onSimpleRsp);
                        }
                        log.logInfo(
                                "ISO-7816-4 layer (PROCESS), responding data: "
                                        + ByteUtils.toHexString(output));
                        break;
                    case MULTI_SEND:
                        log.logInfo("ISO-7816-4 layer (MULTI_SEND), treating data: "
                                + ByteUtils.toHexString(input));
                        // Only GET_RESP is accepted while chunks are pending; any other command
                        // aborts the exchange and drops them.
                        if (apduType != ApduType.GET_RESP)
                            throw new StackStateException("Invalid command!");

                        // Continuing the example, 304 bytes left give a packet of 196 bytes plus
                        // 0x61 0x6C. The next GET_RESP returns the last 108 bytes with 0x90 0x00.
                        if (multiSendBuffer.length > expectedLe) {
                            // Send the next part
                            byte[] leData = new byte[expectedLe];
                            System.arraycopy(multiSendBuffer, 0, leData, 0, expectedLe);
                            byte[] newMSB = new byte[multiSendBuffer.length - expectedLe];
                            System.arraycopy(multiSendBuffer, expectedLe, newMSB, 0, multiSendBuffer.length - expectedLe);
                            output = appendLe(leData, multiSendBuffer.length - expectedLe);
                            multiSendBuffer = newMSB;
                        } else {
                            // Send the last part
                            output = appendSuccess(multiSendBuffer);
                            // The machine returns to SELECTED only on the last chunk, and earlier
                            // chunks leave it in MULTI_SEND.
                            operation.deliver(Event.onSimpleRsp);
                        }
                        log.logInfo(
                                "ISO-7816-4 layer (MULTI_SEND), responding data: " +
                                        ByteUtils.toHexString(output)
                        );
                        break;
                }
            } catch (InvalidTransitionException ex) {
                log.logDebug("ISO-7816-4 layer, event logic violation: "
                        + ex.getLocalizedMessage());
                // Both handlers do the same work: release the coordinator, clear buffers and
                // state, and answer 0x6F 0x00. finished is already true at this point, so the loop
                // ends.
                transport.releaseStack();
                reset();
                output = errorResponse();
            } catch (StackStateException ex) {
                log.logDebug(
                        "ISO-7816-4 layer, runtime exception: " +
                                ex.getLocalizedMessage()
                );
                transport.releaseStack();
                reset();
                output = errorResponse();
            }
        }
        return output;
    }

    /**
     * Releases the lower layer and returns this layer to its initial state.
     */
    @Override
    public void cleanUp() {
        log.logError("ISO-7816-4 layer, performing full-stack cleanUp");
        transport.releaseStack();
        // Unlike reset, this only sets the state back. The buffers are replaced when the next
        // request starts.
        operation.setCurrentState(State.SELECTED);
    }

    /**
     * Passes an error code to the lower layer.
     *
     * @param errorCode The error code
     */
    @Override
    public void setErrorCode(int errorCode) {
        // The code is only forwarded, and this layer keeps no copy of it.
        transport.setErrorCode(errorCode);
    }
}
