/*
 * Receives a broadcast whose extras carry a channel and a JSON data string, parses the data and
 * logs it.
 */
package com.evnelio.ai

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.legacy.content.WakefulBroadcastReceiver

import org.json.JSONObject

class FirebaseBackgroundService : WakefulBroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent) {
        Log.e("1234", "data no")
        // Missing extras, a null data string or malformed JSON all throw here and end up logged by
        // the catch below.
        try {
            val channel = intent.extras!!.getString("com.parse.Channel")
            val data = intent.extras!!.getString("com.parse.Data")
            val json = JSONObject(data)
            Log.e("1234", "data $json")

            if (json.has("header")) {
                val header = json.getString("header")
            }
        } catch (e: Exception) {
            Log.d("1234", "JSONException: " + e.message)
        }

    }
}
