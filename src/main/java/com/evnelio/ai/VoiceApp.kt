/*
 * Application class that stores itself in a static field and installs a global RxJava error
 * handler.
 */
package com.evnelio.ai

import android.app.Application

import io.reactivex.plugins.RxJavaPlugins

class VoiceApp : Application() {

    companion object {
        private const val TAG = "MercuryBleCounterApp"
        lateinit var app: VoiceApp
    }

    override fun onCreate() {
        super.onCreate()

        // With an empty handler, errors RxJava cannot deliver are dropped instead of crashing the
        // app.
        RxJavaPlugins.setErrorHandler { throwable -> }

        app = this
    }
}
