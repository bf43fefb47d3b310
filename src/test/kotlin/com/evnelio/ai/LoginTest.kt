/*
 * Drives the login page end to end under Robolectric, using the helpers inherited from AppTest
 * (start, logIn, chooseLocation, waitFor, page, query) against the stub server that startServer
 * launches. Each test clicks real views and then checks several results: the view pager's page
 * index, the text of the latest AlertDialog or toast, private RecService fields read by
 * reflection, and the event numbers written to the app's log table. A handler on the JVM root
 * logger lives for one test instance and is removed in @After. While it lives, the tests can check
 * that signatures and bearer tokens never reach the HTTP or device log.
 */
package com.evnelio.ai

import android.content.DialogInterface
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.evnelio.ai.data.Settings
import com.evnelio.ai.service.RecService
import com.evnelio.ai.utils.obtainViewModel
import com.evnelio.ai.views.locations.LocationsViewModel

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

class LoginTest : AppTest() {

    /**
     * The cast throws if the latest dialog is not an AlertDialog, and !! throws if that dialog has
     * no message view.
     */
    private fun dialogMessage(): String {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        return dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
    }

    /**
     * Blocks on the log table through query and keeps only each row's event number, so a test can
     * wait for several events in any order.
     */
    private fun logEvents() = query(provideLogs(app).getLogs()).map { it.event }

    /** Collects what the JVM logger (OkHttp's here) writes; [logged] adds the device log. */
    private val okHttpLog = object : Handler() {
        // Publishing threads append to the list and the test thread reads it, so both sides lock
        // on the list itself.
        val lines = mutableListOf<String>()
        override fun publish(record: LogRecord) { synchronized(lines) { lines += record.message } }
        override fun flush() {}
        override fun close() {}
    }.also { Logger.getLogger("").addHandler(it) }

    /**
     * The root logger is process-wide, so without this every finished test would leave a handler
     * that keeps collecting.
     */
    @After
    fun dropLogHandler() = Logger.getLogger("").removeHandler(okHttpLog)

    /**
     * Takes the snapshot under the lock so it cannot change while a caller scans it, then appends
     * the Robolectric device log.
     */
    private fun logged() = synchronized(okHttpLog.lines) { okHttpLog.lines.toList() } + ShadowLog.getLogs().map { it.msg }

    @Test
    fun typedCodeLogsInAndListsLocations() {
        startServer()
        start()
        logIn()
        // Page 4 is the locations page, matching the index order in Launcher's name list.
        waitFor("locations page") { page() == 4 }
        val list = activity.findViewById<RecyclerView>(R.id.locList)
        waitFor("three locations") { list.adapter?.itemCount == 3 }
        idle()
        val blank = list.findViewHolderForAdapterPosition(2)!!.itemView
        // The third stub location (position 2) has no address, so its row shows the placeholder
        // text instead.
        assertEquals("Адрес не указан", blank.findViewById<TextView>(R.id.address).text.toString())
        // Reads RecService's private code field by reflection, which checks that the code typed at
        // login reached the bound service.
        assertEquals("1234", RecService::class.java.getDeclaredField("code").apply { isAccessible = true }.get(service))
        // The title is captured before recreate because the old views are gone afterwards.
        val title = list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.title).text
        // A rotation rebuilds the page; it shows the locations again.
        controller.recreate()
        // recreate builds a new activity, so the reference must be replaced or later lookups would
        // hit the destroyed one.
        activity = controller.get()
        chooseLocation(1)
        assertEquals(1, page())
        assertEquals(title, activity.findViewById<TextView>(R.id.titleLocations).text)
        // Choosing list position 1 must hand location id 2 to the service and open page 1 with
        // that location's title.
        assertEquals(2L, RecService::class.java.getDeclaredField("locID").apply { isAccessible = true }.get(service))
        // These log rows are written asynchronously, so the test waits for them instead of
        // checking once.
        waitFor("log events 3 and 5") { logEvents().containsAll(listOf(3, 5)) }
        assertTrue(logged().none { "sign=" in it })
    }

    @Test
    fun registrationPageAndBack() {
        start()
        activity.findViewById<TextView>(R.id.tvRegistration).performClick()
        assertEquals(2, page())
        activity.findViewById<TextView>(R.id.haveAccount).performClick()
        assertEquals(0, page())
    }

    @Test
    fun logOutClearsTokenAndSlot() {
        startServer()
        start()
        // The token and slot are preset so the test can see the logout clear them.
        Settings.getInstance(app).apply { token = "token"; slotId = "slot" }
        logIn()
        waitFor("locations page") { page() == 4 }
        chooseLocation(0)
        // icClose goes back from the records page to the locations page, and that step writes log
        // event 6.
        activity.findViewById<ImageView>(R.id.icClose).performClick()
        waitFor("log event 6") { page() == 4 && logEvents().contains(6) }
        activity.findViewById<ImageView>(R.id.btnLogOut).performClick()
        assertEquals("Вы действительно хотите выйти?", dialogMessage())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(0, page())
        // After logout these settings are the empty string, not null.
        assertEquals("", Settings.getInstance(app).token)
        assertEquals("", Settings.getInstance(app).slotId)
        waitFor("log event 4") { logEvents().contains(4) }
        assertTrue(logged().none { "Bearer token" in it })
    }

    @Test
    fun loginErrors() {
        startServer()
        start()
        val button = activity.findViewById<Button>(R.id.btnLogin)
        // An empty code is rejected before any request is sent, so the dialog appears at once and
        // the button stays enabled.
        logIn("")
        assertEquals("Код пользователя пустой!!!", dialogMessage())
        assertTrue(button.isEnabled)

        logIn("9999")
        // The stub server refuses code 9999. The button is enabled again only when that reply
        // arrives, which is why its state serves as the signal that the request finished.
        waitFor("refusal") { button.isEnabled }
        assertEquals("Ошибка авторизации", dialogMessage())
        assertEquals(0, page())

        stopServer()
        logIn()
        waitFor("no connection") { dialogMessage().startsWith("Не удалось связаться с сервером") }
        // Calls getLocations directly on the activity's LocationsViewModel with a code already
        // set, because with no server the login never reaches the locations step. The failure must
        // show a toast and log a row.
        obtainViewModel(activity, LocationsViewModel::class.java).apply { mUserCode = "1234" }.getLocations()
        waitFor("locations error") { ShadowToast.getTextOfLatestToast() == "Не удалось получить список локаций" }
        waitFor("logged") { query(provideLogs(app).getLogs()).any { it.actionData.contains("Не удалось получить данные оператора") } }
        assertEquals(0, page())
    }
}
