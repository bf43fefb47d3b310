/*
 * Classifies scanned QR text according to the current mode and answers the scan screen through
 * LiveData events; photo sending posts events too. scanReceipt, set through valReceipt, selects
 * receipt mode or login mode. handleQR checks isReceipt and the text length, then posts a receipt,
 * login or reset event. Using postValue lets these calls come from the detector thread.
 */
package com.evnelio.ai.views.scan

import android.util.Log
import androidx.lifecycle.LiveData
import com.evnelio.ai.base.BaseViewModel
import com.evnelio.ai.repository.ServerRepository
import com.evnelio.ai.utils.RegexValues
import com.evnelio.ai.utils.SingleLiveEvent

class ScanViewModel(
    private val serverRepository: ServerRepository
) : BaseViewModel() {

    /**
     * True means receipt mode; false means QR login mode.
     */
    var scanReceipt: Boolean = false

    fun valReceipt(b: Boolean) {
        scanReceipt = b
    }

    /**
     * Example: a receipt code in receipt mode is posted as receipt-ready. A 601-character
     * non-receipt in login mode becomes a login event. A 600-character one, or any code of the
     * wrong kind for the mode, posts a reset so the scanner accepts the next code.
     */
    fun handleQR(qr: String) {
        if (qr.isBlank()) {
            return
        }
        if (isReceipt(qr)) {
            if (scanReceipt) {
                Log.e("dxzfzfdsa", "это корренктный чек!!!!")
                sendReceipt(qr)
            } else {
                _resetScanEvent.postValue(Unit)
            }
        } else {
            // Long codes that are not receipts are treated as login QR codes
            if (qr.length > 600) {
                if (!scanReceipt) {
                    Log.e("dxzfzfdsa", "это НЕЕЕЕ чек!!!!")
                    _codeQRloginEvent.postValue(qr)
                } else {
                    _resetScanEvent.postValue(Unit)
                }
            } else {
                _resetScanEvent.postValue(Unit)
            }
        }
    }

    /**
     * All six patterns must match somewhere in the text, and the first miss returns false. Any
     * exception from a pattern lookup, such as a missing first group, also gives false.
     */
    fun isReceipt(qrStr: String): Boolean {

        try {
            if (RegexValues.DATETIME.value.find(qrStr)?.groupValues?.get(1) == null) return false
            if (RegexValues.SUM.value.find(qrStr)?.groupValues?.get(1) == null) return false
            if (RegexValues.FD.value.find(qrStr)?.groupValues?.get(1) == null) return false
            if (RegexValues.FN.value.find(qrStr)?.groupValues?.get(1) == null) return false
            if (RegexValues.FP.value.find(qrStr)?.groupValues?.get(1) == null) return false
            if (RegexValues.N.value.find(qrStr)?.groupValues?.get(1) == null) return false

        } catch (e: Exception) {
            return false
        }
        return true

    }

    fun getReceiptReadyEvent(): LiveData<String> = _receiptReadyEvent
    fun getCodeQRloginEvent(): LiveData<String> = _codeQRloginEvent
    fun getResetScanEvent(): LiveData<Unit> = _resetScanEvent
    fun getPhotoReadyEvent(): LiveData<String> = _photoReadyEvent
    fun getShowProgressPhotoSendEvent(): LiveData<Unit> = _showProgressPhotoSendEvent

    fun sendReceipt(qr: String) {
        _receiptReadyEvent.postValue(qr)
    }

    private val _receiptReadyEvent = SingleLiveEvent<String>()
    private val _codeQRloginEvent = SingleLiveEvent<String>()
    private val _resetScanEvent = SingleLiveEvent<Unit>()
    private val _photoReadyEvent = SingleLiveEvent<String>()
    private val _showProgressPhotoSendEvent = SingleLiveEvent<Unit>()

    var photoName = "temp"
        private set

    fun setRecordName(name: String) {
        photoName = name
    }

    /**
     * Posts the progress event and then the finished path; the photo-ready observer restores the
     * controls that the progress observer hides.
     */
    fun sendImage(path: String) {
        _showProgressPhotoSendEvent.postValue(Unit)
        _photoReadyEvent.postValue(path)
    }


}
