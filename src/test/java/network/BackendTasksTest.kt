/*
 * Runs each of the app's network tasks as an AsyncTask against a BackendServer on port 8765,
 * loaded from backend-data.json. start builds the server before every test and stop shuts it
 * after, so a checkout in one test leaves the next untouched. Every listener appends the fields
 * its test cares about to the shared list got. run executes a task, blocks until its background
 * work ends, runs the main looper so the listener fires, and returns what was appended. The last
 * two tests remove the server or put one answering 503 in its place, to see how failures map to
 * ResultCode values.
 */
package network

import android.content.Context
import android.os.AsyncTask
import android.os.Looper
import backend.BackendServer
import constants.ResultCode
import cydenia.data.Company
import cydenia.data.DoorEvent
import cydenia.data.DoorEventList
import cydenia.data.DynamicMenu
import cydenia.data.Reservation
import cydenia.data.ReservationInfo
import cydenia.data.StyleInfo
import network.requests.CheckoutPhoneTask
import network.requests.CompanyInfoTask
import network.requests.DynamicMenuByCompanyTask
import network.requests.DynamicMenuByReservationTask
import network.requests.RegisterPhoneTask
import network.requests.ReservationInfoTask
import network.requests.StyleInfoTask
import network.requests.SubmitDoorEventsTask
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.ref.WeakReference
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.nio.file.Path
import java.util.concurrent.TimeUnit

// The tasks against the back-end stand-in on url_authority's port, as the screens run them.
@RunWith(RobolectricTestRunner::class)
class BackendTasksTest {
    private val context = WeakReference<Context?>(RuntimeEnvironment.getApplication())
    private lateinit var server: BackendServer
    /**
     * Shared by every listener below and emptied at the start of each run.
     */
    private val got = mutableListOf<Any?>()

    @Before fun start() { server = BackendServer(8765, Path.of("stubs/backend/backend-data.json")) }

    @After fun stop() = server.stop()

    /**
     * reified P lets Kotlin build, from a single argument, the Array<P> that the vararg execute
     * needs.
     */
    private inline fun <reified P> run(task: AsyncTask<P, *, *>, arg: P): List<Any?> {
        got.clear()
        task.execute(arg)
        // get waits for the background work and throws TimeoutException after 10 s. The result
        // reaches the listener only through the main looper, so without the idle got would still
        // be empty.
        task.get(10, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
        // A copy, so the next run's clear cannot change a list already returned.
        return got.toList()
    }

    private fun register() = RegisterPhoneTask(context, object : RegisterPhoneTask.RegisterPhoneListener {
        override fun onResult(reservation: Reservation?, resultCode: ResultCode) {
            // The middle entry is true when the Salto key, or failing that the invitation code, is
            // non-empty. For an unknown code the reservation is null, so the expression is null,
            // isNullOrEmpty gives true and the entry is false.
            got.addAll(listOf(reservation?.lockProvider, !(reservation?.saltoKey ?: reservation?.getInvitationCode()).isNullOrEmpty(), resultCode))
        }
    })

    private fun info() = ReservationInfoTask(context, object : ReservationInfoTask.ReservationInfoListener {
        override fun onResult(info: ReservationInfo?, resultCode: ResultCode) { got.addAll(listOf(info?.doorId, resultCode)) }
    })

    private fun checkout() = CheckoutPhoneTask(context, object : CheckoutPhoneTask.CheckoutPhoneListener {
        override fun onResult(resultCode: ResultCode) { got.add(resultCode) }
    })

    /**
     * One object serves both menu tasks, since both listener interfaces declare the same onResult.
     */
    private val menu = object : DynamicMenuByReservationTask.DynamicMenuByReservationListener,
        DynamicMenuByCompanyTask.DynamicMenuByCompanyListener {
        override fun onResult(dynamicMenu: DynamicMenu?, resultCode: ResultCode) { got.addAll(listOf(dynamicMenu?.items?.size, resultCode)) }
    }

    @Test fun registerPhoneAnswersTheReservationOrAnInvalidCode() {
        // SALTO101 and ASSA202 come back with lock providers 1 and 2. NOPE gives no reservation
        // and an invalid-code result.
        assertEquals(listOf(1, true, ResultCode.SUCCESS), run(register(), "SALTO101"))
        assertEquals(listOf(2, true, ResultCode.SUCCESS), run(register(), "ASSA202"))
        assertEquals(listOf(null, false, ResultCode.INVALID_RESERVATION_CODE), run(register(), "NOPE"))
    }

    @Test fun companyInfoByIdOrInternalError() {
        val task = { CompanyInfoTask(context, object : CompanyInfoTask.CompanyInfoListener {
            override fun onResult(company: Company?, resultCode: ResultCode) { got.addAll(listOf(company?.country, resultCode)) }
        }) }
        assertEquals(listOf("Spain", ResultCode.SUCCESS), run(task(), "1"))
        // An unknown company id gives INTERNAL_ERROR, not a separate not-found code.
        assertEquals(listOf(null, ResultCode.INTERNAL_ERROR), run(task(), "9"))
    }

    @Test fun styleInfoByBookingCodeOrInternalError() {
        val task = { StyleInfoTask(context, object : StyleInfoTask.StyleInfoListener {
            override fun onResult(styleInfo: StyleInfo?, resultCode: ResultCode) { got.addAll(listOf(styleInfo?.colorLabelDoorNumber, resultCode)) }
        }) }
        assertEquals(listOf("212121", ResultCode.SUCCESS), run(task(), "SALTO101"))
        // ASSA202 has no style in the data, and that also ends as INTERNAL_ERROR.
        assertEquals(listOf(null, ResultCode.INTERNAL_ERROR), run(task(), "ASSA202"))
    }

    @Test fun dynamicMenuByReservationOrCompany() {
        assertEquals(listOf(2, ResultCode.SUCCESS), run(DynamicMenuByReservationTask(context, menu), "SALTO101"))
        // The menu by company takes a company id, here 2, and finds one item.
        assertEquals(listOf(1, ResultCode.SUCCESS), run(DynamicMenuByCompanyTask(context, menu), "2"))
        assertEquals(listOf(null, ResultCode.INTERNAL_ERROR), run(DynamicMenuByReservationTask(context, menu), "NOPE"))
    }

    @Test fun reservationInfoIsGoneOnceCheckedOut() {
        // These steps depend on each other. After the checkout, info reports INVALID_RESERVATION
        // and register INVALID_RESERVATION_CODE for the same code, while checking out an unknown
        // code gives INTERNAL_ERROR.
        assertEquals(listOf("202", ResultCode.SUCCESS), run(info(), "ASSA202"))
        assertEquals(listOf(ResultCode.SUCCESS), run(checkout(), "ASSA202"))
        assertEquals(listOf(null, ResultCode.INVALID_RESERVATION), run(info(), "ASSA202"))
        assertEquals(listOf(null, false, ResultCode.INVALID_RESERVATION_CODE), run(register(), "ASSA202"))
        assertEquals(listOf(ResultCode.INTERNAL_ERROR), run(checkout(), "NOPE"))
    }

    @Test fun submittedDoorEventsAreKept() {
        val events = DoorEventList(mutableListOf(DoorEvent(true, "101", "SALTO101", "2026-12-16 10:00:00")))
        val task = SubmitDoorEventsTask(context, object : SubmitDoorEventsTask.SubmitDoorEventsListener {
            override fun onResult(resultCode: ResultCode) { got.add(resultCode) }
        })
        assertEquals(listOf(ResultCode.SUCCESS), run(task, events))
        // A GET on the same path lists what was submitted, with ReservationCode as the field name.
        assertTrue(URL("http://127.0.0.1:8765/submitDoorEvents").readText().contains("\"ReservationCode\":\"SALTO101\""))
    }

    @Test fun noServerIsNoInternetConnection() {
        // A refused connection maps to NO_INTERNET_CONNECTION.
        server.stop()
        assertEquals(listOf(ResultCode.NO_INTERNET_CONNECTION), run(checkout(), "SALTO101"))
    }

    @Test fun aStatusNoTaskListsIsAnInternalError() {
        server.stop()
        // A server that is there but unavailable: 503 to every request.
        val unavailable = HttpServer.create(InetSocketAddress("127.0.0.1", 8765), 0)
        // A length of -1 sends the 503 with no body.
        unavailable.createContext("/") { it.sendResponseHeaders(503, -1); it.close() }
        unavailable.start()
        try {
            assertEquals(listOf(ResultCode.INTERNAL_ERROR), run(checkout(), "SALTO101"))
            // Every kind of task ends with INTERNAL_ERROR and no data.
            assertEquals(listOf(null, false, ResultCode.INTERNAL_ERROR), run(register(), "SALTO101"))
            assertEquals(listOf(null, ResultCode.INTERNAL_ERROR), run(info(), "SALTO101"))
            val company = CompanyInfoTask(context, object : CompanyInfoTask.CompanyInfoListener {
                override fun onResult(company: Company?, resultCode: ResultCode) { got.addAll(listOf(company, resultCode)) }
            })
            assertEquals(listOf(null, ResultCode.INTERNAL_ERROR), run(company, "1"))
        } finally {
            // Stopped in finally, so port 8765 is free for the next test's server even when an
            // assertion fails.
            unavailable.stop(0)
        }
    }
}
