/*
 * Validates the login input, resolves a long QR token to an operator code through auth_code, then
 * signs and sends the auth request; each outcome reaches the login screen as a one-shot event.
 */
package com.evnelio.ai.views.login

import android.util.Log

import androidx.lifecycle.LiveData

import com.evnelio.ai.base.BaseViewModel
import com.evnelio.ai.repository.ServerRepository
import com.evnelio.ai.utils.SingleLiveEvent
import com.evnelio.ai.utils.Utils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Date

/**
 * Logs an operator in by a typed code or by the token of a QR code (longer than 600 characters).
 */
class LoginViewModel(private val serverRepository: ServerRepository) : BaseViewModel() {

    private val _emptyCodeEvent = SingleLiveEvent<Unit>()
    val emptyCodeEvent: LiveData<Unit> get() = _emptyCodeEvent

    private val _userAuthCodeEvent = SingleLiveEvent<String>()
    val userAuthCodeEvent: LiveData<String> get() = _userAuthCodeEvent

    private val _loginError1Event = SingleLiveEvent<String>()
    val loginError1Event: LiveData<String> get() = _loginError1Event

    private val _userAuthQrErrorEvent = SingleLiveEvent<Unit>()
    val userAuthQrErrorEvent: LiveData<Unit> get() = _userAuthQrErrorEvent

    private val _noConnectionMessage = SingleLiveEvent<Unit>()
    val noConnectionMessage: LiveData<Unit> get() = _noConnectionMessage

    /**
     * Blank input, including spaces only, fires emptyCodeEvent and sends nothing.
     */
    fun login(code: String) {
        if (code.isBlank()) {
            _emptyCodeEvent.value = Unit
            return
        }
        // A 600-character input is still a typed code; 601 characters go to auth_code.
        if (code.length <= 600) {
            auth(code)
            return
        }
        // A QR token: the server names the operator code it stands for
        disposableManager.add(
            serverRepository.auth_code(code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ answer ->
                    if (answer.code.isNotBlank()) auth(answer.code) else _userAuthQrErrorEvent.value = Unit
                }, { error ->
                    Log.e("login", "auth_code", error)
                    // A failed auth_code call is shown as a QR error, not as a lost connection.
                    _userAuthQrErrorEvent.value = Unit
                })
        )
    }

    /**
     * Signed the way RecService signs uploads: SHA-1 of random/time/code/salt.
     */
    private fun auth(code: String) {
        // Seconds since the epoch as a decimal string: Date().time of 12345678 ms gives "12345".
        val time = (Date().time / 1000).toString()
        val random = Utils.getRandomString(64)
        // With random "ab", time "12345" and code "77", the hashed text is "ab/12345/77/" followed
        // by the salt.
        val sign = Utils.sha1Hash(random + "/" + time + "/" + code + "/" + "SIGN_SALT_PLACEHOLDER")
        disposableManager.add(
            serverRepository.auth(random, code, time, sign)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ answer ->
                    if (answer.success) {
                        // Carries the operator code that was accepted, which for a QR login is the
                        // code auth_code returned.
                        _userAuthCodeEvent.value = code
                    } else {
                        // An unsuccessful answer without errors yields an empty message.
                        errorLogin(answer.errors?.firstOrNull()?.error ?: "")
                    }
                }, { error ->
                    Log.e("login", "auth", error)
                    // Any failure of the auth call, not only a network one, is reported as no
                    // connection.
                    noConnection()
                })
        )
    }

    fun errorLogin(message: String) {
        _loginError1Event.value = message
    }

    fun noConnection() {
        // postValue lets this be called from any thread.
        _noConnectionMessage.postValue(Unit)
    }
}
