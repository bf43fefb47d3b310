/*
 * Maps each requested view model class to a new instance wired from the app's providers;
 * obtainViewModel goes through this factory with the activity as the scope.
 */
package com.evnelio.ai.utils

import android.app.Application

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.evnelio.ai.provideChunks
import com.evnelio.ai.provideLogs
import com.evnelio.ai.provideRecChunks
import com.evnelio.ai.provideRecords
import com.evnelio.ai.provideRecordsRepository
import com.evnelio.ai.provideServerRepository
import com.evnelio.ai.provideSettings
import com.evnelio.ai.views.locations.LocationsViewModel
import com.evnelio.ai.views.login.LoginViewModel
import com.evnelio.ai.views.logs.LogsViewModel
import com.evnelio.ai.views.main.MainViewModel
import com.evnelio.ai.views.scan.ScanViewModel

/**
 * Builds the view models from Injection.kt's providers.
 */
class ViewModelFactory(private val app: Application) : ViewModelProvider.Factory {

    /**
     * The cast holds because each branch builds the very class it matched; any other class throws
     * IllegalArgumentException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when (modelClass) {
        LogsViewModel::class.java -> LogsViewModel(provideLogs(app), provideServerRepository(app))
        LoginViewModel::class.java -> LoginViewModel(provideServerRepository(app))
        // The providers are called anew on every create, and ViewModelProvider calls create only
        // when the activity has no instance of that class yet.
        MainViewModel::class.java -> MainViewModel(
            provideRecordsRepository(app), provideRecords(app), provideChunks(app), provideLogs(app),
            provideRecChunks(app), provideServerRepository(app), provideSettings(app)
        )
        LocationsViewModel::class.java -> LocationsViewModel(provideServerRepository(app), provideSettings(app))
        ScanViewModel::class.java -> ScanViewModel(provideServerRepository(app))
        else -> throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    } as T
}

/**
 * The activity's instance of the view model, so the activity and its fragments share one.
 */
fun <T : ViewModel> obtainViewModel(activity: AppCompatActivity, viewModelClass: Class<T>): T =
    ViewModelProvider(activity, ViewModelFactory(activity.application)).get(viewModelClass)

/**
 * The extension compiles to a static method taking the activity and the class, the same JVM
 * signature as the top-level obtainViewModel, so it needs its own JVM name.
 */
@JvmName("obtainActivityViewModel")
fun <T : ViewModel> AppCompatActivity.obtainViewModel(viewModelClass: Class<T>): T =
    obtainViewModel(this, viewModelClass)
