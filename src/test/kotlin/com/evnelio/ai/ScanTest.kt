/*
 * Exercises the QR scanner page with a fake back camera and a microphone that delivers audio in
 * real time. scan() follows ScanFragment's CameraSource by reflection to the Detector.Processor
 * the fragment registered, then hands it a Barcode with the given text. This runs the app's own
 * detection handling without any camera frames. The same page logs in when opened from qrScan.
 * When opened by btnScan during a recording, it takes a receipt QR code or a photo, stops the
 * recording and returns to the records page. The file also covers the FCM token header, the two
 * push-message handlers and ScanViewModel.isReceipt.
 */
package com.evnelio.ai

import android.Manifest.permission.*
import android.app.Activity
import android.content.*
import android.graphics.Bitmap
import android.hardware.Camera
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evnelio.ai.data.Settings
import com.evnelio.ai.service.RecService
import com.evnelio.ai.utils.obtainViewModel
import com.evnelio.ai.views.main.MainViewModel
import com.evnelio.ai.views.scan.*
import com.google.android.gms.vision.*
import com.google.android.gms.vision.barcode.Barcode
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.logging.*

class ScanTest : AppTest() {
    // The receipt QR has six fields. isReceiptNeedsAllSixFields drops each one in turn.
    private val receipt = "t=20240101T1200&s=150.00&fn=9999078900012345&i=1234&fp=2345678901&n=1"
    // This is the third tab-separated column of the stub server's line for operator 1234, so
    // scanning it logs in as code 1234.
    private val token = File("stubs/server/operators.txt").readLines().first { it.startsWith("operator\t1234\t") }.split("\t")[2]

    /** Starts the app with a back camera, a real-time microphone and the permissions granted. */
    private fun startWithCamera() {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Each read sleeps size/32 ms, which matches 32000 bytes per second: 3200 bytes take
            // 100 ms.
            override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean) = size.also { Thread.sleep(size / 32L) }
        })
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        startServer()
        start()
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO, WRITE_EXTERNAL_STORAGE)
    }

    // Reads from this object the first declared field, in cls, whose type passes pick. cls
    // defaults to the runtime class, but the processor field is looked up on Detector itself.
    private fun Any.field(cls: Class<*> = javaClass, pick: (Class<*>) -> Boolean): Any =
        cls.declaredFields.first { pick(it.type) }.apply { isAccessible = true }.get(this)

    /** Hands the decoded text to the processor ScanFragment registered on its detector. */
    @Suppress("UNCHECKED_CAST")
    private fun scan(text: String) {
        // ScanFragment is a child fragment of a page fragment, and single() fails unless exactly
        // one exists.
        val fragment = activity.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .filterIsInstance<ScanFragment>().single()
        val source = fragment.field { it == CameraSource::class.java }
        // The runner is whichever CameraSource field has a class that itself declares a Detector
        // field.
        val runner = source.field { t -> t.declaredFields.any { it.type == Detector::class.java } }
        val detector = runner.field { it == Detector::class.java }
        val processor = detector.field(Detector::class.java) { it == Detector.Processor::class.java }
        (processor as Detector.Processor<Barcode>).receiveDetections(Detector.Detections(
            SparseArray<Barcode>().apply { put(0, Barcode().apply { displayValue = text }) }, Frame.Metadata(), true))
        // Runs whatever the processor posted to the main thread before the caller checks the page.
        idle()
    }

    private fun click(id: Int) = activity.findViewById<View>(id).performClick().also { idle() }

    private fun record() = query(provideRecords(app).lastRecord())

    /** Logged in, location chosen, recording, then btnScan: the scanner in receipt mode. */
    private fun recordAndOpenScanner() {
        logIn()
        chooseLocation()
        click(R.id.btnStart)
        waitFor("recording") { activity.findViewById<TextView>(R.id.nameRecord).text.startsWith("Запись ") }
        click(R.id.btnScan)
        assertEquals(3, page())
        // createPhoto is shown only in receipt mode, which is reached from a recording.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.createPhoto).visibility)
    }

    /** Waits until the records page's first row shows [check]. */
    private fun row(check: (View) -> Boolean) = waitFor("records row") {
        // The holder may not be bound yet, so a null holder counts as not yet matching.
        activity.findViewById<RecyclerView>(R.id.rcRecordDevice).findViewHolderForAdapterPosition(0)?.itemView?.let(check) == true
    }

    // This is true when nothing is recording.
    private fun stopped() = obtainViewModel(activity, MainViewModel::class.java).getRecStatus()

    @Test
    fun qrLogIn() {
        startWithCamera()
        click(R.id.qrScan)
        assertEquals(3, page())
        // In login mode a receipt QR and plain text are both ignored: the page stays on the
        // scanner and the loading view stays hidden.
        scan(receipt)
        scan("short text")
        assertEquals(3, page())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.scannerLoading).visibility)
        click(R.id.btnCloseScan)
        assertEquals(0, page())
        // Closing the scanner writes this message, as spelled, under the "camera_detect" tag.
        assertTrue(ShadowLog.getLogsForTag("camera_detect").any { it.msg == "relese" })
        click(R.id.qrScan)
        // Reopening the scanner must leave exactly one surface callback, not add a second one.
        assertEquals(1, shadowOf(activity.findViewById<android.view.SurfaceView>(R.id.cameraPreview)).fakeSurfaceHolder.callbacks.size)
        scan(token)
        waitFor("locations page") { page() == 4 }
        assertEquals("1234", RecService::class.java.getDeclaredField("code").apply { isAccessible = true }.get(service))
    }

    @Test
    fun receiptQrWhileRecording() {
        startWithCamera()
        recordAndOpenScanner()
        // In receipt mode an operator token is ignored, while a receipt code returns to page 1 and
        // stops the recording.
        scan(token)
        assertEquals(3, page())
        scan(receipt)
        assertEquals(1, page())
        row { it.findViewById<TextView>(R.id.statusReceipt).text == "Чек отсканирован" }
        // receipt is the QR as sent: the upload that follows the stop sets it.
        assertEquals(receipt, record().qr)
        assertTrue(stopped())
    }

    @Test
    fun receiptPhoto() {
        startWithCamera()
        // Registers a camera app so the capture intent has an activity to start.
        shadowOf(app.packageManager).apply {
            val camera = ComponentName("com.example.camera", "com.example.camera.Capture")
            addActivityIfNotPresent(camera)
            addIntentFilterForActivity(camera, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        recordAndOpenScanner()
        click(R.id.createPhoto)
        val started = shadowOf(activity).nextStartedActivityForResult
        val intent = started.intent
        val uri = intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The output uri must come from the app's FileProvider authority.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE to "com.evnelio.ai.fileprovider", intent.action to uri.authority)
        // The provider's file for the uri (its ParcelFileDescriptor needs JDK internals here).
        val photo = File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), uri.lastPathSegment!!)
        photo.outputStream().use {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // The activity is recreated while the camera app runs, and that app answers with an empty intent.
        controller.recreate()
        activity = controller.get()
        shadowOf(activity).callOnActivityResult(started.requestCode, Activity.RESULT_OK, Intent())
        idle()
        assertEquals(1, page())
        row { it.findViewById<View>(R.id.photoReceipt).visibility == View.VISIBLE }
        assertEquals(photo.path, record().photo)
        assertTrue(stopped())
    }

    @Test
    fun pushMessaging() {
        startServer()
        start()
        // The token is stored in Settings, and later requests must send it as the x-app-id header.
        obtainViewModel(activity, MainViewModel::class.java).appToken("fcm-token")
        assertEquals("fcm-token", Settings.getInstance(app).appToken)
        // The app's HttpLoggingInterceptor logs each header sent.
        val sent = ByteArrayOutputStream()
        val handler = StreamHandler(sent, SimpleFormatter())
        Logger.getLogger("okhttp3.OkHttpClient").addHandler(handler)
        provideKnaufApi(app).getLocations().blockingFirst()
        // StreamHandler buffers its output, so it is flushed before the bytes are read.
        Logger.getLogger("okhttp3.OkHttpClient").removeHandler(handler.apply { flush() })
        assertTrue(sent.toString().contains("x-app-id: fcm-token"))

        val messaging = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // Data fields plus a notification body make the service log both its data message and its
        // body message.
        messaging.onMessageReceived(RemoteMessage.Builder("to@fcm").addData("k", "v")
            .addData("gcm.n.e", "1").addData("gcm.n.body", "Body").build())
        val tagged = ShadowLog.getLogsForTag("TAG").map { it.msg }
        assertTrue(tagged.contains("Сообщение данные: {k=v}"))
        assertTrue(tagged.contains("Message Notification Body: Body"))

        // Valid JSON in com.parse.Data is logged under the "1234" tag, while text that is not JSON
        // makes it log a JSONException.
        FirebaseBackgroundService().onReceive(app, Intent().putExtra("com.parse.Data", "{\"header\":\"h\"}"))
        FirebaseBackgroundService().onReceive(app, Intent().putExtra("com.parse.Data", "not json"))
        val logs = ShadowLog.getLogsForTag("1234").map { it.msg }
        assertTrue(logs.contains("data {\"header\":\"h\"}"))
        assertTrue(logs.any { it.startsWith("JSONException") })
    }

    @Test
    fun isReceiptNeedsAllSixFields() {
        val scan = ScanViewModel(provideServerRepository(org.robolectric.RuntimeEnvironment.getApplication()))
        assertTrue(scan.isReceipt(receipt))
        for (field in receipt.split("&")) {
            // The dropped field is the assertion message, so a failure names it.
            assertFalse(field, scan.isReceipt(receipt.split("&").minus(field).joinToString("&")))
        }
    }
}
