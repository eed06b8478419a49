package it.cydenia.app

import app.scanner.AssaScannerFragment
import app.scanner.RegisterPhoneFragment
import constants.ScreenState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AssaScreenTest : AppTest() {

    @Test
    fun assaCodeSetsUpEndpointAndKeyOpensAndIsSubmitted() {
        val activity = launch()
        register(activity, "ASSA202")
        screenOf(activity, AssaScannerFragment::class.java)
        assertEquals("Albergo Centrale", text(activity, R.id.lbl_company_name))
        assertEquals("202", text(activity, R.id.lbl_door_number))
        assertEquals(activity.getString(R.string.lbl_status_updating), text(activity, R.id.lbl_status))

        mobileKeys.issueMobileKey("Room 202:26:cred-1")
        assertTrue(Device.waitFor { text(activity, R.id.lbl_status) == activity.getString(R.string.lbl_status_ready) })
        assertNotNull("scanning for lock service code 26", readers.playOpening(26))
        assertTrue(Device.waitFor { eventsOnServer().contains("ASSA202") })
    }

    @Test
    fun endpointRemovedAfterCheckoutReturnsToRegisterScreen() {
        val activity = launch()
        register(activity, "ASSA202")
        screenOf(activity, AssaScannerFragment::class.java)
        mobileKeys.removeEndpoint()
        screenOf(activity, RegisterPhoneFragment::class.java, ScreenState.REGISTER)
    }
}
