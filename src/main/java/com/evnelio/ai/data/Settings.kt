/*
 * Keeps three string values, token, appToken and slotId, in one private SharedPreferences file.
 * getInstance builds a single shared instance from the application context with double-checked
 * locking. Each property reads straight from the file and writes through apply, so nothing is
 * cached in memory.
 */
package com.evnelio.ai.data

import android.content.Context
import android.content.SharedPreferences

class Settings private constructor(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(SHARED_PREFS_DEFAULT_FILE, Context.MODE_PRIVATE)

    companion object {
        private const val PREF_TOKEN = "com.evnelio.ai.data.PREF_TOKEN"
        private const val PREF_APP_TOKEN = "com.evnelio.ai.data.PREF_APP_TOKEN"
        private const val PREF_SLOT_ID = "com.evnelio.ai.data.PREF_SLOT_ID"

        private const val SHARED_PREFS_DEFAULT_FILE = "CashboxPreferences"

        // Volatile so a thread that skips the lock still sees a fully built instance.
        @Volatile private var INSTANCE: Settings? = null
        fun getInstance(context: Context) =
            INSTANCE ?: synchronized(Settings::class){
                // Checked again inside the lock so two racing first calls create only one
                // instance.
                INSTANCE ?: Settings(context.applicationContext).also { INSTANCE = it }
            }
    }

    /**
     * A missing or null value reads as the empty string; the write is queued by apply and runs
     * asynchronously.
     */
    var token: String
        get() = prefs.getString(PREF_TOKEN, "") ?: ""
        set(value) = prefs.edit().putString(PREF_TOKEN, value).apply()

    var appToken: String
        get() = prefs.getString(PREF_APP_TOKEN, "") ?: ""
        set(value) = prefs.edit().putString(PREF_APP_TOKEN, value).apply()

    var slotId: String
        get() = prefs.getString(PREF_SLOT_ID, "") ?: ""
        set(value) = prefs.edit().putString(PREF_SLOT_ID, value).apply()
}
