package com.assaabloy.mobilekeys.api;

/** Stand-in for the Mobile Keys SDK's MobileKeysApi: the one instance in the process, holding the endpoint and the reader connection. */
public class MobileKeysApi {
    private static final MobileKeysApi INSTANCE = new MobileKeysApi();
    private final MobileKeys mobileKeys = new MobileKeys();
    private final ReaderConnectionController readerConnectionController = new ReaderConnectionController();

    private MobileKeysApi() {
    }

    /**
     * The instance here is ready to use as soon as the class loads, with no initialization step.
     * The SDK's MobileKeysApi must be initialized with the application and its configuration
     * before use.
     */
    public static MobileKeysApi getInstance() {
        return INSTANCE;
    }

    public MobileKeys getMobileKeys() {
        return mobileKeys;
    }

    public ReaderConnectionController getReaderConnectionController() {
        return readerConnectionController;
    }
}
