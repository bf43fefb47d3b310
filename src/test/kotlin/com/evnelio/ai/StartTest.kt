/*
 * Starts the app once and checks that launch shows the login page and that the service's
 * foreground notification says no recording is on. It also waits for log event 1 to reach the log
 * table.
 */
package com.evnelio.ai

import android.app.Notification
import android.widget.Button

import androidx.viewpager.widget.ViewPager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {

    @Test
    fun startShowsLoginRunsServiceAndLogs() {
        start()
        assertEquals(0, activity.findViewById<ViewPager>(R.id.viewPager).currentItem)
        assertNotNull(activity.findViewById<Button>(R.id.btnLogin))
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Запись не включена", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        // The start log row is written asynchronously, hence the wait.
        waitFor("start log") { query(provideLogs(app).getLogs()).any { it.event == 1 } }
    }
}
