/*
 * Tests sending a stored record to the stub server and the app's periodic telemetry upload.
 * storeRecord writes a stopped record directly, with two chunk files, a receipt QR code and a
 * photo, before the app starts. The tests then log in, open the records page, and trigger sending
 * through the first row's popup menu. The results are checked in the server's folder (serverDir),
 * the Records row, dialogs, toasts and the list. The telemetry test swaps RxJava's computation
 * scheduler for a TestScheduler, so the log timer fires only when the test advances it.
 */
package com.evnelio.ai

import android.os.Environment
import android.widget.ProgressBar
import android.widget.TextView
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.evnelio.ai.data.db.products.Chunks
import com.evnelio.ai.data.db.records.Records
import com.evnelio.ai.views.logs.LogsViewModel

import io.reactivex.Single
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

import java.io.File
import java.util.concurrent.TimeUnit

class UploadTest : AppTest() {
    private val qr = "t=20240101T1200&s=150.00&fn=9999078900012345&i=1234&fp=2345678901&n=1"

    /**
     * A stopped record "<name>" of two chunks in cacheDir/audiofiles, with a receipt QR and photo
     * not yet sent; returns the chunks' bytes.
     */
    private fun storeRecord(name: String, length: Long): List<ByteArray> {
        // storeRecord runs before start, so the storage state and app are set here for the
        // providers to use.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        app = RuntimeEnvironment.getApplication()
        val photo = File(app.filesDir, "receipt.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val id = query(Single.fromCallable {
            provideRecords(app).insert(Records(0, name, 1700000000, length, 0, "file.wav", "", "", "", photo.path, qr, 0, 0))
        })
        val dir = File(app.cacheDir, "audiofiles").apply { mkdirs() }
        return (1..2).map { n ->
            val bytes = ByteArray(1000 * n) { (it * n).toByte() }
            File(dir, "${name}_n$n.wav").writeBytes(bytes)
            // Only chunk 2 is marked as last.
            query(Single.fromCallable { provideChunks(app).insert(Chunks(0, id, n.toLong(), "${name}_n$n.wav", 0, n == 2)) })
            bytes
        }
    }

    private fun records() = query(provideRecords(app).lastRecord())

    /**
     * Opens the first row's options popup and invokes its listener with the send_to_server item,
     * as a tap on that item would.
     */
    private fun sendFirstRow() {
        val list = activity.findViewById<RecyclerView>(R.id.rcRecordDevice)
        waitFor("records row") { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.textViewOptions).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.send_to_server))
    }

    private fun openRecords() {
        startServer()
        start()
        logIn()
        waitFor("locations page") { page() == 4 }
        chooseLocation(0)
    }

    @Test
    fun sendRecordUploadsChunksReceiptAndPhoto() {
        val chunks = storeRecord("12345678", 5)
        openRecords()
        sendFirstRow()
        waitFor("sent toast") { ShadowToast.getTextOfLatestToast() == "Запись 12345678 успешно отправлена на сервер" }
        val folder = File(serverDir, "audio/12345678")
        // The server keeps chunk i of the record as <i+1>.wav under audio/<name>. A "complete"
        // file marks the finished upload.
        chunks.forEachIndexed { i, bytes -> assertArrayEquals(bytes, File(folder, "${i + 1}.wav").readBytes()) }
        assertTrue(File(folder, "complete").exists())
        val record = records()
        assertEquals(1, record.status)
        // Both counters equal the two stored chunks once the send is done.
        assertEquals(2, record.cntChunks)
        assertEquals(2, record.sendChunks)
        assertTrue(record.slot.isNotBlank())
        // The receipt and photo are marked as sent in a later step, so the test waits for them.
        waitFor("receipt and photo stored as sent") { records().receipt == qr && records().sendPhoto == records().photo }
        // The server files each receipt as a line of slot, tab and QR code, and each photo as
        // <slot>_receipt.jpg.
        assertTrue(File(serverDir, "receipts.txt").readText().contains("${record.slot}\t$qr"))
        assertTrue(File(serverDir, "images/${record.slot}_receipt.jpg").exists())
        val list = activity.findViewById<RecyclerView>(R.id.rcRecordDevice)
        waitFor("status") { list.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.statusText)?.text == "Отправлено" }
    }

    @Test
    fun sendErrors() {
        storeRecord("23456789", 5)
        openRecords()
        // Switching the service to a code the server refuses must show the authorization error,
        // leave the status at 0 and store no audio.
        service.login("0000")
        sendFirstRow()
        waitFor("refusal") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val refusal = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Ошибка авторизации", refusal.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(0, records().status)
        assertFalse(File(serverDir, "audio/23456789").exists())
        refusal.dismiss()

        // With an empty code the send is refused before any request, with a dialog starting
        // "Отправка невозможна".
        service.login("")
        sendFirstRow()
        waitFor("no code") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!
            .text.startsWith("Отправка невозможна"))
        ShadowDialog.getLatestDialog().dismiss()

        // With the server down the slot cannot be obtained: a dialog is shown, the loading view is
        // hidden and the status stays 0.
        stopServer()
        sendFirstRow()
        waitFor("no slot") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(View.GONE, activity.findViewById<ProgressBar>(R.id.loadingViewMain).visibility)
        assertEquals(0, records().status)
    }

    @Test
    fun zeroLengthRecordsCheckFailsWithoutCrash() {
        storeRecord("34567890", 0)
        openRecords()
        // Waits for the "zero records" entry under the "records" tag, with its exception. The page
        // must stay on records and no toast may appear.
        waitFor("check failed") {
            ShadowLog.getLogsForTag("records").any { it.msg == "zero records" && it.throwable.message!!.contains("no such column") }
        }
        assertEquals(1, page())
        assertTrue(ShadowToast.shownToastCount() == 0)
    }

    @Test
    fun logTimerSendsTelemetryAndClearsLogs() {
        val clock = TestScheduler()
        // Every computation-scheduler timer now runs on the test clock, and the finally block
        // restores the real schedulers for later tests.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        try {
            startServer()
            start()
            waitFor("start log") { query(provideLogs(app).getLogs()).isNotEmpty() }
            // One LOG_PERIOD must upload the logged events to telemetry.log and empty the log
            // table.
            clock.advanceTimeBy(LogsViewModel.LOG_PERIOD, TimeUnit.SECONDS)
            val telemetry = File(serverDir, "telemetry.log")
            waitFor("telemetry") { telemetry.exists() && query(provideLogs(app).getLogs()).isEmpty() }
            assertTrue(telemetry.readText().contains("\"event\":1"))
            val sent = telemetry.readText()
            controller.destroy()
            waitFor("end log") { query(provideLogs(app).getLogs()).any { it.event == 2 } }
            // After destroy, two more periods must not upload again. The 500 ms real-time pause
            // lets any stray upload finish before the file is compared.
            clock.advanceTimeBy(2 * LogsViewModel.LOG_PERIOD, TimeUnit.SECONDS)
            Thread.sleep(500)
            assertEquals(sent, telemetry.readText())
        } finally {
            RxJavaPlugins.reset()
        }
    }
}
