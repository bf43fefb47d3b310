/*
 * Application class that initializes Firebase on start and exposes itself through the static app
 * field.
 */
package com.evnelio.ai

import android.app.Application
import android.util.Log

import com.google.firebase.FirebaseApp

class App : Application() {

    companion object {
        private const val TAG = "App"
        /**
         * Reading this before onCreate runs throws UninitializedPropertyAccessException.
         */
        lateinit var app: App
    }

    override fun onCreate() {
        super.onCreate()
        Log.e("df", "init crteate")
        FirebaseApp.initializeApp(this)
        app = this
    }
}
