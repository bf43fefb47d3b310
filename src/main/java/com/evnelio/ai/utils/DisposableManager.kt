package com.evnelio.ai.utils

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Holds subscriptions so that their owner can dispose them all at once.
 */
class DisposableManager {
    private val disposables = CompositeDisposable()

    fun add(disposable: Disposable) {
        disposables.add(disposable)
    }

    fun clear() {
        // clear disposes everything held but keeps the container usable for later adds.
        disposables.clear()
    }
}
