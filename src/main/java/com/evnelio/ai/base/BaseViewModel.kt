package com.evnelio.ai.base

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import com.evnelio.ai.utils.DisposableManager
import com.evnelio.ai.utils.SingleLiveEvent

import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Base class for view models.
 *
 * Holds a [DisposableManager] whose subscriptions are cleared when [onCleared] is called.
 *
 * Also there has couple of LiveData that can be subscribed from presentation components, e.g. [showLoadingDataEvent]
 * to do basic UI work, like when you are waiting for data from backend, or [showNoConnectionEvent]
 * to display that there is no internet connection
 */
abstract class BaseViewModel : ViewModel() {
    protected val _showLoadingDataEvent = SingleLiveEvent<Boolean>()

    val showLoadingDataEvent: LiveData<Boolean>
        get() = _showLoadingDataEvent

    /**
     * Single-shot events, so an observer that subscribes again after a configuration change does
     * not replay an old notification.
     */
    protected val _showNoConnectionEvent = SingleLiveEvent<Unit>()

    val showNoConnectionEvent: LiveData<Unit>
        get() = _showNoConnectionEvent

    protected val _showAuthErrorEvent = SingleLiveEvent<Unit>()

    val showAuthErrorEvent: LiveData<Unit>
        get() = _showAuthErrorEvent

    // Manager that holds all subscription disposables
    val disposableManager: DisposableManager

    init {
        disposableManager = DisposableManager()
    }

    /**
     * Disposes every subscription registered in disposableManager when the view model is
     * destroyed, so no callback reaches it afterwards.
     */
    override fun onCleared() {
        disposableManager.clear()
    }

    @Throws(NoSuchAlgorithmException::class)
    fun String.md5(): String {
        val md = MessageDigest.getInstance("MD5")
        val digest = md.digest(this.toByteArray(Charsets.UTF_8))
        val bigInt = BigInteger(1, digest)
        var hashtext = bigInt.toString(16)
        // BigInteger drops leading zero bytes, so a digest starting with 0x0f prints 31 hex
        // digits; padding restores the fixed 32-character form.
        while (hashtext.length < 32) {
            hashtext = "0$hashtext"
        }
        return hashtext
    }

    companion object {
        private const val TAG = "BaseViewModel"
    }
}
