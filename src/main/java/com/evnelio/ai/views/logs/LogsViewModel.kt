/*
 * Stores each event as a Logs row off the main thread and, while the timer runs, periodically
 * ships all stored rows as one JSON array, deleting them only after a successful answer.
 */
package com.evnelio.ai.views.logs

import android.util.Log

import com.evnelio.ai.base.BaseViewModel
import com.evnelio.ai.data.db.logs.Logs
import com.evnelio.ai.data.db.logs.LogsDao
import com.evnelio.ai.repository.ServerRepository
import com.google.gson.Gson

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Writes the app's events to the Logs table and sends them to the server's telemetry.
 */
class LogsViewModel(
    private val logsDao: LogsDao,
    private val serverRepository: ServerRepository
) : BaseViewModel() {

    private var logTimer: Disposable? = null

    fun addLogs(event: Int, action: String, status: Int) {
        // dateCreate is in whole seconds.
        val log = Logs(event = event, dateCreate = Date().time / 1000, actionData = action, status = status)
        disposableManager.add(
            Completable.fromAction { logsDao.add(log) }
                .subscribeOn(Schedulers.io())
                .subscribe({}, { error -> Log.e("logs", "Error log saving", error) })
        )
    }

    /**
     * true starts sending the stored logs every LOG_PERIOD seconds, clearing them once the server
     * took them; false stops it.
     */
    fun startLogTimer(start: Boolean) {
        // Any previous timer is stopped first, so at most one sender runs.
        logTimer?.dispose()
        logTimer = null
        if (!start) return
        // The first send comes LOG_PERIOD seconds after start, e.g. 60 s; ticks arriving while a
        // send is still running are dropped, not queued.
        logTimer = Flowable.interval(LOG_PERIOD, TimeUnit.SECONDS)
            .onBackpressureDrop()
            .concatMapCompletable {
                // With no stored logs the tick sends nothing; failures are logged and swallowed
                // inside the tick, so the interval keeps running and the rows stay for the next
                // try.
                logsDao.getLogs()
                    .filter { it.isNotEmpty() }
                    .flatMapCompletable { logs ->
                        serverRepository.sendLogs(Gson().toJson(logs))
                            .firstOrError()
                            .flatMapCompletable { if (it.success) logsDao.clearLogs() else Completable.complete() }
                    }
                    .subscribeOn(Schedulers.io())
                    .doOnError { error -> Log.e("logs", "Error logs sending", error) }
                    .onErrorComplete()
            }
            .subscribe()
        // Registered so that clearing the disposable manager also stops the timer.
        disposableManager.add(logTimer!!)
    }

    companion object {
        const val LOG_PERIOD = 60L
    }
}
