package com.evnelio.ai

import android.app.Notification

import androidx.viewpager.widget.ViewPager

import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * The app's start under Robolectric, its host here: run by start.sh, not by the test suite.
 */
class Launcher : AppTest() {

    @Test
    fun launch() {
        start()
        val page = activity.findViewById<ViewPager>(R.id.viewPager).currentItem
        // The names follow the ViewPager's item order, so an index past 4 would throw here.
        println("Page shown: " + listOf("login", "records", "registration", "scanner", "locations")[page])
        val notification = shadowOf(service).lastForegroundNotification
        println("Service notification: " + notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT))
    }
}
