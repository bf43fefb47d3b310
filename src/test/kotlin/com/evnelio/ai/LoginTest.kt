package com.evnelio.ai

import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import org.junit.Assert.assertEquals
import org.junit.Test

class LoginTest : AppTest() {

    @Test
    fun typedCodeLogsInAndListsLocations() {
        startServer()
        start()
        logIn()
        waitFor("locations page") { page() == 4 }
        val list = activity.findViewById<RecyclerView>(R.id.locList)
        waitFor("three locations") { list.adapter?.itemCount == 3 }
        idle()
        val blank = list.findViewHolderForAdapterPosition(2)!!.itemView
        assertEquals("Адрес не указан", blank.findViewById<TextView>(R.id.address).text.toString())
        chooseLocation(0)
        assertEquals(1, page())
    }
}
