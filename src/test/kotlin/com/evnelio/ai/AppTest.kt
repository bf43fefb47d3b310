package com.evnelio.ai

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.evnelio.ai.data.Settings
import com.evnelio.ai.data.VoicesDatabase
import com.evnelio.ai.network.VoiceApiManager
import com.evnelio.ai.network.VoiceRestClient
import com.evnelio.ai.repository.RecordsRepository
import com.evnelio.ai.repository.ServerRepository
import com.evnelio.ai.service.RecService

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

import java.io.File
import kotlin.io.path.createTempDirectory
import java.net.ServerSocket

/**
 * Starts the app the way Android does: the system creates RecService and hands its binder to
 * MainActivity's bindService; the test then drives the app from MainActivity.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var app: Application
    lateinit var service: RecService
    lateinit var activity: MainActivity
    lateinit var controller: ActivityController<MainActivity>

    @Before
    fun resetSingletons() {
        // Cached instances are cleared so each test builds a fresh database, settings and clients.
        // A renamed field makes getDeclaredField throw.
        for ((type, field) in listOf(
            VoicesDatabase::class.java to "INSTANCE", Settings::class.java to "INSTANCE",
            RecordsRepository::class.java to "INSTANCE", ServerRepository::class.java to "INSTANCE",
            VoiceApiManager::class.java to "instance", VoiceRestClient::class.java to "instance"
        )) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
    }

    fun start(): MainActivity {
        app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, RecService::class.java)
        // The service must exist before the activity, whose bindService receives this binder.
        service = Robolectric.buildService(RecService::class.java, intent).create().get()
        // Without this, Robolectric's bindService has no binder to deliver.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, RecService::class.java), service.onBind(intent)
        )
        // setup runs create, start and resume, and makes the activity visible.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // This runs posted main-thread work, such as the bind callback.
        idle()
        return activity
    }

    /**
     * Room refuses the main thread, which is the test's.
     */
    fun <T : Any> query(single: Single<T>): T = single.subscribeOn(Schedulers.io()).blockingGet()

    fun page() = activity.findViewById<ViewPager>(R.id.viewPager).currentItem

    /**
     * Types the operator code on the login page and taps btnLogin.
     */
    fun logIn(code: String = "1234") {
        activity.findViewById<EditText>(R.id.codeLogin).setText(code)
        activity.findViewById<Button>(R.id.btnLogin).performClick()
    }

    /**
     * Logged in, taps the location in row [row] of the locations page.
     */
    fun chooseLocation(row: Int = 0) {
        val list = activity.findViewById<RecyclerView>(R.id.locList)
        waitFor("locations") { list.findViewHolderForAdapterPosition(row) != null }
        // waitFor has confirmed the holder exists, so it is not null here.
        list.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Runs the main looper until the condition holds, while the app's background work goes on.
     */
    fun waitFor(what: String, condition: () -> Boolean) {
        // The wait is 15 seconds in all, polling every 20 ms.
        val end = System.currentTimeMillis() + 15000
        while (true) {
            idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    companion object {
        /**
         * There is one folder per JVM, shared by every server started in it.
         */
        val serverDir: File = createTempDirectory("voice-server").toFile()
        private var server: Process? = null
        private var serverUrl = ""

        /**
         * Starts the server stand-in on a free port of this machine, once per test JVM or anew,
         * and points the app at it.
         */
        fun startServer(anew: Boolean = false) {
            // anew discards the running server; serverDir is kept.
            if (anew) stopServer()
            if (server == null) {
                // Port 0 asks the system for a free port, which is released again for the server
                // to bind.
                val port = ServerSocket(0).use { it.localPort }
                val process = ProcessBuilder("java", "stubs/server/VoiceServer.java", "$port", serverDir.path)
                    .redirectErrorStream(true).start()
                // The server is killed when the test JVM exits, even if stopServer never runs.
                Runtime.getRuntime().addShutdownHook(Thread { process.destroyForcibly() })
                // This blocks until the server prints its first line.
                val line = process.inputStream.bufferedReader().readLine()
                if (line?.startsWith("VoiceServer listening") != true) fail("server did not start: $line")
                serverUrl = "http://127.0.0.1:$port/"
                server = process
            }
            // The URL is set on every call, including when the running server is reused.
            System.setProperty("voice.api.url", serverUrl)
        }

        fun stopServer() {
            // waitFor makes sure the old process is gone before a new one starts.
            server?.destroyForcibly()?.waitFor()
            server = null
        }
    }
}
