/*
 * Records audio through the records page's btnStart, with Robolectric's ShadowAudioRecord reading
 * from the mic object. The tests then check the chunk files in cacheDir/audiofiles, their Chunks
 * rows, the Records row, the page widgets and the service's foreground notification. mic copies
 * every byte it returns into fed, so stopAndCheckWavs can compare the WAV payloads byte for byte
 * with what was read. Because chunk files disappear once the post-stop upload runs, wavsAtStop
 * steps the main looper by hand to list them first. Other tests insert rows directly to check list
 * rendering, deletion, clearing of the base, the notification's close action and the view model's
 * stop handling.
 */
package com.evnelio.ai

import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Notification
import android.content.DialogInterface.BUTTON_POSITIVE
import android.media.AudioRecord
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.evnelio.ai.data.db.products.Chunks
import com.evnelio.ai.data.db.records.Records
import com.evnelio.ai.service.RecService
import com.evnelio.ai.utils.obtainViewModel
import com.evnelio.ai.views.main.MainViewModel
import com.evnelio.ai.views.main.recycler.DeviceRecAdapter

import io.reactivex.Single

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Date
import kotlin.random.Random

class RecordingTest : AppTest() {
    /** What the microphone gave; [burst] reads come at once, the others at 100 ms each; each read falls [cut] bytes short. */
    private val fed = ByteArrayOutputStream()
    @Volatile private var burst = 0
    /**
     * This is subtracted from every read's length. The test sets it before recording, and the
     * recording thread reads it.
     */
    @Volatile private var cut = 0
    private val mic = object : ShadowAudioRecord.AudioRecordSource {
        // A fixed seed makes the fed samples repeat from run to run.
        val random = Random(5)
        // With n = 1000 and cut = 16, it fills b[off until off+984] with random bytes, copies
        // those 984 bytes into fed and reports 984 read.
        override fun readInByteArray(b: ByteArray, off: Int, n: Int, blocking: Boolean): Int {
            if (burst > 0) burst-- else Thread.sleep(100)
            random.nextBytes(b, off, off + n - cut)
            // The lock is needed because the test thread copies fed while this thread may still be
            // writing to it.
            synchronized(fed) { fed.write(b, off, n - cut) }
            return n - cut
        }
    }

    private fun <T : View> v(id: Int): T = activity.findViewById(id)
    private fun text(id: Int, view: View = activity.window.decorView) = view.findViewById<TextView>(id).text.toString()
    private fun note() = shadowOf(service).lastForegroundNotification
    private fun noteText() = note().extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString()
    /**
     * single throws unless exactly one notification action has this title.
     */
    private fun action(title: String) = note().actions.single { it.title == title }.actionIntent
    /**
     * records().first() is taken as the newest record.
     */
    private fun records() = query(provideRecords(app).getRecordsList(0).firstOrError())
    /**
     * Sorting by chunk_num puts the rows in file order n1, n2, and so on.
     */
    private fun chunks(id: Long) = query(provideChunks(app).getChunksList(id)).sortedBy { it.chunk_num }
    private fun list() = v<RecyclerView>(R.id.rcRecordDevice)
    /**
     * RecyclerView binds holders only for positions on screen, so the row is scrolled into view
     * first and waited for until its holder exists.
     */
    private fun row(i: Int): View {
        list().scrollToPosition(i)
        waitFor("row $i") { list().findViewHolderForAdapterPosition(i) != null }
        return list().findViewHolderForAdapterPosition(i)!!.itemView
    }
    /**
     * This is a getter, so it follows whatever app holds at the moment of each use.
     */
    private val dir get() = File(app.cacheDir, "audiofiles")

    /**
     * The storage state is set before start so the app sees it from launch onward; by default
     * storage is mounted.
     */
    private fun onRecordsPage(storage: String = Environment.MEDIA_MOUNTED) {
        ShadowEnvironment.setExternalStorageState(storage)
        startServer()
        start()
        logIn()
        waitFor("locations page") { page() == 4 }
        chooseLocation()
        assertEquals(1, page())
    }

    /**
     * The inserts run inside a Single passed to query, which returns the new row ids in argument
     * order.
     */
    private fun insert(vararg rs: Records) = query(Single.fromCallable { rs.map { provideRecords(app).insert(it) } })

    /**
     * The arguments after the date fill, in Records' own field order, the length, status, photo,
     * QR code and the two chunk counters, with "file.wav" and three empty strings in between.
     */
    private fun rec(name: String, date: Long, len: Long = 0, status: Int = 0, photo: String = "", qr: String = "", cnt: Int = 0, sent: Int = 0) =
        Records(0, name, date, len, status, "file.wav", "", "", "", photo, qr, cnt, sent)

    /** Starts by btnStart, records a first full chunk and more than a second, returns the record. */
    private fun record(): Records {
        ShadowAudioRecord.setSourceProvider { _: AudioRecord -> mic }
        val t0 = Date().time / 1000
        val before = records().size
        v<View>(R.id.btnStart).performClick()
        waitFor("record row") { records().size > before }
        val r = records().first()
        // The record name is the start time in seconds with its first two digits dropped
        // (1700000123 gives "00000123"). Every second from t0 to now is accepted, to allow for a
        // clock tick during the click.
        assertTrue((t0..Date().time / 1000).map { "$it".substring(2) }.contains(r.name))
        // The length stays 0 until the recording stops.
        assertEquals(0L, r.rec_length)
        waitFor("name") { text(R.id.nameRecord) == "Запись ${r.name}" }
        assertEquals(View.VISIBLE, v<View>(R.id.simpleChronometer).visibility)
        assertEquals("Запись ${r.name}", noteText())
        // Sixty reads without a delay fill the first chunk quickly.
        burst = 60
        // Waiting past 1100 ms after service.timeStart makes the length stored at stop at least
        // one second.
        waitFor("first chunk") { chunks(r.id).isNotEmpty() && Date().time - service.timeStart > 1100 }
        return r
    }

    /** After a stop: chunks n1..nK, one row each, the last isLast; the length; buttons and notification reset. */
    private fun checkStopped(r: Records, wavs: List<String>) {
        waitFor("last chunk row") { chunks(r.id).any { it.isLast } }
        val rows = chunks(r.id)
        // The chunk files are named <name>_n1.wav, <name>_n2.wav and so on in chunk_num order,
        // with no gaps.
        assertEquals((1..rows.size).map { "${r.name}_n$it.wav" }, rows.map { it.file_name })
        // Every file found at the stop must have a row, and every row must have a file.
        assertEquals(rows.map { it.file_name }.sorted(), wavs.sorted())
        // Exactly one row is marked last, and it carries the highest number.
        assertEquals(listOf(rows.size), rows.filter { it.isLast }.map { it.chunk_num.toInt() })
        waitFor("length, name hidden") { records().first().rec_length > 0 && v<View>(R.id.nameRecord).visibility == View.GONE }
        assertEquals(View.GONE, v<View>(R.id.btnScan).visibility)
        waitFor("idle notification") { noteText() == "Запись не включена" }
    }

    /** Runs the main looper task by task up to the stop, before the upload deletes the chunk files. */
    private fun wavsAtStop(r: Records): List<String> {
        // Runs one main-looper task at a time until the notification shows the sending text, then
        // lists the files before the upload can delete them. If that text does not appear within
        // 100 tasks, the test fails.
        repeat(100) {
            if (noteText() == "Отправка данных на сервер, запись остановлена") return dir.list()!!.filter { it.startsWith(r.name) }
            shadowOf(Looper.getMainLooper()).runOneTask()
        }
        throw AssertionError("not stopped")
    }

    @Test
    fun btnStartAsksPermissionsRecordsAndStops() {
        onRecordsPage()
        // With no permission granted, the first click only requests both permissions, in this
        // order.
        v<View>(R.id.btnStart).performClick()
        idle()
        assertEquals(listOf(WRITE_EXTERNAL_STORAGE, RECORD_AUDIO),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertEquals(View.GONE, v<View>(R.id.btnScan).visibility)
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        // With only storage granted, the recording still does not start, so btnScan stays hidden.
        v<View>(R.id.btnStart).performClick()
        idle()
        assertEquals(View.GONE, v<View>(R.id.btnScan).visibility)
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, RECORD_AUDIO)
        val r = record()
        assertEquals(View.VISIBLE, v<View>(R.id.btnScan).visibility)
        assertEquals("СТОП", note().actions[0].title)
        // least and most bracket the stop click, so the stored length in seconds must fall between
        // them.
        val least = (Date().time - service.timeStart) / 1000
        v<View>(R.id.btnStart).performClick()
        val most = (Date().time - service.timeStart) / 1000
        checkStopped(r, wavsAtStop(r))
        assertTrue(records().first().rec_length in least..most)
        assertEquals("Запись ${r.name}", text(R.id.nameText, row(0)))
    }

    @Test
    fun notificationStopAndIcCloseStop() {
        onRecordsPage()
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, RECORD_AUDIO)
        val first = record()
        // send() fires the STOP action's PendingIntent, as a tap on the notification would.
        action("СТОП").send()
        checkStopped(first, wavsAtStop(first))
        val second = record()
        // icClose during a recording asks for confirmation. Confirming stops the recording and
        // goes to the locations page.
        v<View>(R.id.icClose).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("При смене локации запись будет остановлена, продолжить?", text(android.R.id.message, dialog.window!!.decorView))
        dialog.getButton(BUTTON_POSITIVE).performClick()
        checkStopped(second, wavsAtStop(second))
        assertEquals(4, page())
    }

    /** Stops the recording [r]; its chunks are WAV headers over the samples, in order. */
    private fun stopAndCheckWavs(r: Records): List<ByteArray> {
        // The files are read right after the click, before the main looper can run the upload that
        // removes them. Files n1 to n9 are read up to the first one missing.
        v<View>(R.id.btnStart).performClick()
        val files = (1..9).map { File(dir, "${r.name}_n$it.wav") }.takeWhile { it.exists() }.map { it.readBytes() }
        assertTrue(files.size >= 2)
        val samples = synchronized(fed) { fed.toByteArray() }
        var at = 0
        for (wav in files) {
            // Each file must start with a 44-byte PCM header, in standard RIFF order: 16-bit mono
            // samples at 16000 Hz, giving 32000 bytes per second and a block align of 2. The RIFF
            // size is the data size plus 36.
            val h = ByteBuffer.wrap(wav, 0, 44).order(ByteOrder.LITTLE_ENDIAN)
            val data = wav.size - 44
            fun tag() = String(ByteArray(4).also { h.get(it) })
            assertEquals("RIFF", tag()); assertEquals(data + 36, h.int); assertEquals("WAVE", tag())
            assertEquals("fmt ", tag()); assertEquals(16, h.int); assertEquals(1, h.short.toInt())
            assertEquals(1, h.short.toInt()); assertEquals(16000, h.int); assertEquals(32000, h.int)
            assertEquals(2, h.short.toInt()); assertEquals(16, h.short.toInt())
            assertEquals("data", tag()); assertEquals(data, h.int)
            // Each payload must be the next slice of the fed samples, and together they must use
            // up every fed byte, so no byte is lost or repeated at a chunk boundary.
            assertArrayEquals(samples.copyOfRange(at, at + data), wav.copyOfRange(44, wav.size))
            at += data
        }
        assertEquals(samples.size, at)
        return files
    }

    @Test
    fun chunkIsWavOfTheSamples() {
        onRecordsPage()
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, RECORD_AUDIO)
        // A first chunk of 480000 bytes is 15 seconds at 32000 bytes per second.
        assertEquals(480000, stopAndCheckWavs(record())[0].size - 44)
    }

    @Test
    fun recordsWithoutExternalStorageAndOnShortReads() {
        // Removed storage must not prevent recording, and a cut of 16 makes every read 16 bytes
        // short. The payloads must still match the fed bytes exactly.
        onRecordsPage(Environment.MEDIA_REMOVED)
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, RECORD_AUDIO)
        cut = 16
        stopAndCheckWavs(record())
    }

    @Test
    fun listShowsRecordsNewestFirstAndTabsReload() {
        onRecordsPage()
        // These rows give worked cases. A length of 3725 s is shown as 01:02:05 (3600 + 120 + 5),
        // and 59 as 00:00:59. Status 1 shows "Отправлено". A photo makes photoReceipt visible. A
        // QR code shows as scanned, with its text. cnt 3 and sent 2 show "из 3" and "2".
        insert(rec("11111111", 1700000000, 3725, qr = "t=1&s=2"), rec("22222222", 1700000100, 59, 1, "/p.jpg", cnt = 3, sent = 2))
        // Clicking a tab reloads the list and marks that tab with a background.
        v<View>(R.id.onSendText).performClick()
        waitFor("two rows") { list().adapter?.itemCount == 2 }
        assertTrue(v<View>(R.id.onSendText).background != null && v<View>(R.id.onDeviceText).background == null)
        // Inserted after the first load, so it appears only once the other tab reloads the list.
        insert(rec("33333333", 1700000200))
        v<View>(R.id.onDeviceText).performClick()
        waitFor("three rows") { list().adapter?.itemCount == 3 }
        assertTrue(v<View>(R.id.onDeviceText).background != null && v<View>(R.id.onSendText).background == null)
        val show = listOf(R.id.nameText, R.id.recordTime, R.id.statusText, R.id.statusReceipt, R.id.receiptVal, R.id.countSendText)
        // The rows are sorted by date, newest first.
        assertEquals(listOf("Запись 33333333", "00:00:00", "На устройстве", "Чек ОТСУТСТВУЕТ", "", "0"), show.map { text(it, row(0)) })
        assertEquals(listOf("Запись 22222222", "00:00:59", "Отправлено", "Чек ОТСУТСТВУЕТ", "", "2"), show.map { text(it, row(1)) })
        assertEquals(listOf("Запись 11111111", "01:02:05", "На устройстве", "Чек отсканирован", "t=1&s=2", "0"), show.map { text(it, row(2)) })
        assertEquals("из 3", text(R.id.totalCountText, row(1)))
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE, View.INVISIBLE), (0..2).map { row(it).findViewById<View>(R.id.photoReceipt).visibility })
        // The expected date comes from the adapter's own getDate, so the check does not depend on
        // the time zone.
        assertEquals(adapter().getDate(1700000000), text(R.id.dateText, row(2)))
    }

    private fun adapter() = list().adapter as DeviceRecAdapter

    @Test
    fun onItemDeleteRemovesRow() {
        onRecordsPage()
        insert(rec("44444444", 1700000000), rec("55555555", 1700000100))
        v<View>(R.id.onSendText).performClick()
        waitFor("rows") { list().adapter?.itemCount == 2 }
        // Calls the adapter's listener directly, as a row's delete action would. Position 0 holds
        // the newer record, 55555555.
        adapter().onItemClickListener!!.onItemDelete(0, adapter().currentList!![0]!!)
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == "Запись 55555555 успешно удалена" }
        waitFor("one row") { list().adapter?.itemCount == 1 }
        assertEquals(listOf("44444444"), records().map { it.name })
    }

    @Test
    fun operationsClearsTheBase() {
        onRecordsPage()
        val ids = insert(rec("66666666", 1700000000), rec("77777777", 1700000100))
        // One chunk row per record shows that clearing the base removes chunks as well as records.
        query(Single.fromCallable { ids.map { provideChunks(app).insert(Chunks(0, it, 1, "x_n1.wav", 0, true)) } })
        v<View>(R.id.operations).performClick()
        waitFor("empty base") { records().isEmpty() && ids.all { chunks(it).isEmpty() } }
    }

    @Test
    fun notificationCloseFinishesAppAndService() {
        onRecordsPage()
        action("ЗАКРЫТЬ").send()
        idle()
        // The close action must finish the activity and make the service stop itself.
        assertTrue(activity.isFinishing)
        assertTrue(shadowOf(service).isStoppedBySelf)
        controller.destroy()
        // After destroy, the activity's service connection must be unbound and the service's
        // private callbackService field cleared.
        assertTrue(shadowOf(app).unboundServiceConnections.isNotEmpty())
        assertEquals(null, RecService::class.java.getDeclaredField("callbackService").apply { isAccessible = true }.get(service))
        // onDestroy is called by hand here, and it must unregister the receiver for the app's
        // ACTION_INTENT.
        service.onDestroy()
        assertTrue(shadowOf(app).registeredReceivers.none { it.intentFilter.hasAction("com.evnelio.ai.ACTION_INTENT") })
    }

    @Test
    fun recordingStateStopsOnceAndComesBackToARebuiltView() {
        start()
        val vm = obtainViewModel(activity, MainViewModel::class.java)
        var stops = 0
        vm.recStopEvent.observeForever { stops++ }
        // A name and a status change put the view model into the recording state, where
        // getRecStatus is false.
        vm.updRecordName("12345678")
        vm.changeStatus()
        assertFalse(vm.getRecStatus())
        // initDataRequests republishes that state, so the rebuilt view shows the name and the
        // chronometer again.
        vm.initDataRequests()
        idle()
        assertEquals("Запись 12345678", text(R.id.nameRecord))
        assertEquals(View.VISIBLE, v<View>(R.id.simpleChronometer).visibility)
        vm.stopRecording()
        // A second stop request must not send a second recStopEvent.
        vm.stopRecording()
        idle()
        assertEquals(1, stops)
        assertTrue(vm.getRecStatus())
    }
}
