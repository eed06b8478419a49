/*
 * What the host activity provides to the screens. They pull the Mobile Keys objects and endpoint
 * state from it, push registration results into it through the setters, and call the two
 * notification methods to move to the next step.
 */
package interfaces;

import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import cydenia.data.Company;
import cydenia.data.DynamicMenu;
import cydenia.data.Reservation;
import cydenia.data.StyleInfo;

/**
 * What the screens ask of their host activity: the Mobile Keys objects, the endpoint state, the
 * data that registration fetched, and the moves that follow endpoint setup or its loss.
 */
public interface MobileKeysApiFacade {
    MobileKeys getMobileKeys();
    ReaderConnectionController getReaderConnectionController();
    ScanConfiguration getScanConfiguration();
    /**
     * Lets a screen check that endpoint setup is done before it uses the reader connection.
     */
    boolean isEndpointSetupComplete();
    void onEndpointSetUpComplete();
    void onRegistrationReset();
    void setCompany(Company company);
    void setStyleInfo(StyleInfo styleInfo);
    void setDynamicMenu(DynamicMenu dynamicMenu);
    void setReservation(Reservation reservation);
}
