/*
 * Keeps the records page's state across view rebuilds: a recording flag and start time, the
 * current record's id and name, and one-shot events for the view. Database writes for records go
 * through DataRequests, which initDataRequests must create before any method touches it, since the
 * lateinit property throws otherwise. Sending a record follows getSlot: take a slot, upload the
 * receipt and photo if they are not sent yet, then ask DataRequests for the record's chunks. Chunk
 * lists for the service arrive on serviceChunksList, fed by onChunkList, the callback DataRequests
 * was given, and by checksNoSendRecords.
 */
package com.evnelio.ai.views.main

import android.os.SystemClock
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.paging.PagedList

import com.evnelio.ai.base.BaseViewModel
import com.evnelio.ai.data.DataRequests
import com.evnelio.ai.data.Settings
import com.evnelio.ai.data.db.logs.LogsDao
import com.evnelio.ai.data.db.products.Chunks
import com.evnelio.ai.data.db.products.ChunksDao
import com.evnelio.ai.data.db.recchunk.RecChunkDao
import com.evnelio.ai.data.db.records.Records
import com.evnelio.ai.data.db.records.RecordsDao
import com.evnelio.ai.model.RecordRunStatus
import com.evnelio.ai.model.httpResponse.SendReceiptAnswer
import com.evnelio.ai.repository.RecordsRepository
import com.evnelio.ai.repository.ServerRepository
import com.evnelio.ai.utils.SingleLiveEvent

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File

/**
 * State of the records page: recording, the records list, uploads and the current record's
 * receipt and photo.
 */
class MainViewModel(
    private val recordsRepository: RecordsRepository,
    private val recordsDao: RecordsDao,
    private val chunksDao: ChunksDao,
    private val logsDao: LogsDao,
    private val recChunkDao: RecChunkDao,
    private val serverRepository: ServerRepository,
    private val settings: Settings
) : BaseViewModel(), DataRequests.CallbackDataRequest {

    /**
     * Created by initDataRequests; reading chunksListEvent, or calling updateQr, updatePhoto,
     * clearBase or getSlot's success path before then throws UninitializedPropertyAccessException.
     */
    private lateinit var dataRequests: DataRequests

    /**
     * true while nothing is recorded.
     */
    private var recStatus = true
    /**
     * elapsedRealtime at the moment recording began, set by changeStatus.
     */
    private var recStartTime = 0L
    /**
     * Passed through to loadProducts unchanged.
     */
    private var onSendFlag = 0
    /**
     * The record that updateQr and updatePhoto act on.
     */
    private var recId = 0L
    private var recordName = ""
    private var mUserCode = ""
    private var mLocId = 0L
    /**
     * The current records-list subscription, replaced on each loadProducts.
     */
    private var productsDisposable: Disposable? = null

    private val _recStartEvent = SingleLiveEvent<Unit>()
    val recStartEvent: LiveData<Unit> get() = _recStartEvent
    private val _recStopEvent = SingleLiveEvent<Unit>()
    val recStopEvent: LiveData<Unit> get() = _recStopEvent
    private val _callRecStatusEvent = SingleLiveEvent<RecordRunStatus>()
    val callRecStatusEvent: LiveData<RecordRunStatus> get() = _callRecStatusEvent
    private val _updateRecordNameEvent = SingleLiveEvent<String>()
    val updateRecordNameEvent: LiveData<String> get() = _updateRecordNameEvent
    val chunksListEvent: LiveData<Chunks> get() = dataRequests.chunksListEvent
    private val _currentlocationsEvent = SingleLiveEvent<String>()
    val currentlocationsEvent: LiveData<String> get() = _currentlocationsEvent
    private val _zeroFileExist = SingleLiveEvent<Unit>()
    val zeroFileExist: LiveData<Unit> get() = _zeroFileExist
    private val _zeroFileSend = SingleLiveEvent<Unit>()
    val zeroFileSend: LiveData<Unit> get() = _zeroFileSend
    private val _recordSendSuccesEvent = SingleLiveEvent<String>()
    val recordSendSuccesEvent: LiveData<String> get() = _recordSendSuccesEvent
    /**
     * Chunk lists for the service to upload, from onChunkList and checksNoSendRecords.
     */
    private val _serviceChunksList = SingleLiveEvent<List<Chunks>>()
    val serviceChunksList: LiveData<List<Chunks>> get() = _serviceChunksList
    /**
     * Plain MutableLiveData: the latest page list is replayed to each new observer, unlike the
     * one-shot events.
     */
    private val _productsLiveData = MutableLiveData<PagedList<Records>>()
    val productsLiveData: LiveData<PagedList<Records>> get() = _productsLiveData
    private val _noConnectionMessage = SingleLiveEvent<Unit>()
    val noConnectionMessage: LiveData<Unit> get() = _noConnectionMessage
    private val _recordDeleteSuccessEvent = SingleLiveEvent<String>()
    val recordDeleteSuccessEvent: LiveData<String> get() = _recordDeleteSuccessEvent
    private val _updateServiceSlotEvent = SingleLiveEvent<String>()
    val updateServiceSlotEvent: LiveData<String> get() = _updateServiceSlotEvent
    private val _showErrorMessageEvent = SingleLiveEvent<String>()
    val showErrorMessageEvent: LiveData<String> get() = _showErrorMessageEvent
    private val _errorSendPhotoEvent = SingleLiveEvent<String>()
    val errorSendPhotoEvent: LiveData<String> get() = _errorSendPhotoEvent
    private val _errorSendReceiptEvent = SingleLiveEvent<String>()
    val errorSendReceiptEvent: LiveData<String> get() = _errorSendReceiptEvent
    private val _errorGetSlot = SingleLiveEvent<Unit>()
    val errorGetSlot: LiveData<Unit> get() = _errorGetSlot

    /**
     * Creates the DataRequests once; a records view rebuilt while recording gets the running
     * record back through callRecStatusEvent.
     */
    fun initDataRequests() {
        // The check makes repeated calls from rebuilt views reuse the first instance.
        if (!::dataRequests.isInitialized) {
            dataRequests = DataRequests(this, recordsDao, chunksDao, logsDao)
        }
        // Only while recording, passing the original start time rather than a new one.
        if (!recStatus) {
            _callRecStatusEvent.value = RecordRunStatus("Запись $recordName", recStartTime)
        }
    }

    fun getRecStatus(): Boolean = recStatus

    fun recChangeStatus() {
        // Starting only fires recStartEvent and leaves recStatus alone, since changeStatus flips
        // it; stopping goes through stopRecording.
        if (recStatus) _recStartEvent.value = Unit else stopRecording()
    }

    fun changeStatus() {
        recStatus = !recStatus
        // Only the idle-to-recording flip stamps the time; flipping back leaves the old stamp.
        if (!recStatus) recStartTime = SystemClock.elapsedRealtime()
    }

    fun stopRecording() {
        // While recording: mark idle and fire recStopEvent. While idle there is nothing to stop,
        // so the list is reloaded instead.
        if (!recStatus) {
            recStatus = true
            _recStopEvent.value = Unit
        } else {
            loadProducts()
        }
    }

    fun getOnSendFlag(): Int = onSendFlag

    fun setOnSendFlag(flag: Int) {
        onSendFlag = flag
    }

    fun loadProducts() {
        // Disposing the previous subscription keeps a single list source feeding productsLiveData.
        productsDisposable?.dispose()
        productsDisposable = recordsRepository.loadProducts(_showLoadingDataEvent, disposableManager, null, onSendFlag)
            .subscribe({ _productsLiveData.postValue(it) }, { error -> Log.e("records", "load", error) })
        disposableManager.add(productsDisposable!!)
    }

    fun setRecId(id: Long) {
        recId = id
    }

    fun updRecordName(name: String) {
        recordName = name
        _updateRecordNameEvent.value = name
    }

    fun setMUserCode(code: String) {
        mUserCode = code
    }

    fun setMlocId(locId: Long) {
        mLocId = locId
    }

    fun setCurrentLoc(title: String) {
        _currentlocationsEvent.value = title
    }

    fun appToken(token: String?) {
        // A null token is stored as an empty string.
        settings.appToken = token ?: ""
    }

    fun clearSettings() {
        // appToken is left as it is.
        settings.token = ""
        settings.slotId = ""
    }

    fun showErrorMessage(message: String) {
        // postValue, so any thread may call it.
        _showErrorMessageEvent.postValue(message)
    }

    /**
     * The receipt QR of the current record; sendReceipt is the QR as sent, empty until then.
     */
    fun updateQr(sendReceipt: String, qr: String) {
        // Uses the recId field set by setRecId, not a parameter.
        dataRequests.updateQr(recId, sendReceipt, qr)
    }

    /**
     * The receipt photo of the current record; sendPhoto is the path as sent, empty until then.
     */
    fun updatePhoto(sendPhoto: String, path: String) {
        dataRequests.updatePhoto(recId, sendPhoto, path)
    }

    /**
     * Takes a receipt slot for the record, pushes its unsent receipt and photo with it, then hands
     * its chunks on to the service for upload.
     */
    fun getSlot(recId: Long, record: Records) {
        // The recId parameter shadows the field, so this works on any record, not only the current
        // one.
        disposableManager.add(
            serverRepository.receiptSlot()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ slot ->
                    val slotId = slot.data?.id
                    // An unsuccessful answer or a missing or blank id stops here: nothing is
                    // uploaded and no chunks are requested.
                    if (!slot.success || slotId.isNullOrBlank()) {
                        _errorGetSlot.value = Unit
                        return@subscribe
                    }
                    // The slot id goes to settings, the record row and the service before any
                    // upload uses it.
                    settings.slotId = slotId
                    dataRequests.updateSlot(recId, slotId)
                    _updateServiceSlotEvent.value = slotId
                    // The receipt and photo uploads run as separate requests; getRecordChunks is
                    // called at once, without waiting for them.
                    sendReceipt(recId, record, slotId)
                    sendPhoto(recId, record, slotId)
                    dataRequests.getRecordChunks(record)
                }, { error ->
                    Log.e("slot", "receiptSlot", error)
                    _errorGetSlot.value = Unit
                })
        )
    }

    private fun sendReceipt(recId: Long, record: Records, slotId: String) {
        // Skips a record with no QR or whose receipt is already set; for example, a QR present
        // with an empty receipt means the QR is sent.
        if (record.qr.isBlank() || record.receipt.isNotBlank()) return
        sendToSlot(serverRepository.sendReceipt(record.qr, slotId), _errorSendReceiptEvent) {
            // On success the QR is passed to updateQr both as the sent value and as the QR.
            dataRequests.updateQr(recId, record.qr, record.qr)
        }
    }

    private fun sendPhoto(recId: Long, record: Records, slotId: String) {
        // Same rule for the photo: a path must exist and sendPhoto must still be empty.
        if (record.photo.isBlank() || record.sendPhoto.isNotBlank()) return
        sendToSlot(serverRepository.sendReceiptPhoto(File(record.photo), slotId), _errorSendPhotoEvent) {
            dataRequests.updatePhoto(recId, record.photo, record.photo)
        }
    }

    /**
     * Runs a receipt or photo upload: sent() on success, else the server's first error (or the
     * failure's message) on errorEvent.
     */
    private fun sendToSlot(request: Flowable<SendReceiptAnswer>, errorEvent: SingleLiveEvent<String>, sent: () -> Unit) {
        // An unsuccessful answer with a null or empty errors list posts "", as does a failure
        // whose exception has no message.
        disposableManager.add(
            request
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ answer ->
                    if (answer.success) sent()
                    else errorEvent.value = answer.errors?.firstOrNull()?.error ?: ""
                }, { error -> errorEvent.value = error.message ?: "" })
        )
    }

    override fun onChunkList(lst: List<Chunks>) {
        // Called by DataRequests, which was given this view model as its callback; the list goes
        // straight to the service event.
        _serviceChunksList.value = lst
    }

    /**
     * Sends the newest record, the one just stopped.
     */
    fun getLastRecordToSend() {
        // The record is sent under its own id, whatever setRecId last chose.
        disposableManager.add(
            recordsDao.lastRecord()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ getSlot(it.id, it) }, { error -> Log.e("records", "lastRecord", error) })
        )
    }

    fun recordSendSuccess(name: String, recId: Long) {
        // The success event carrying the name fires only after the status update completes; a
        // failure is only logged.
        disposableManager.add(
            recordsDao.updateStatus(recId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ _recordSendSuccesEvent.value = name }, { error -> Log.e("records", "status", error) })
        )
    }

    fun deleteRecord(record: Records) {
        // The name event fires only after the row is deleted; failures are only logged.
        disposableManager.add(
            recordsDao.deleteRecordById(record.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ _recordDeleteSuccessEvent.value = record.name }, { error -> Log.e("records", "delete", error) })
        )
    }

    fun clearBase() {
        dataRequests.clearBase()
    }

    /**
     * Records left with length 0 are reported, their chunks still in path handed on for upload,
     * and then reported as sent.
     */
    fun checksNoSendRecords(path: String) {
        // firstOrError takes one snapshot of the zero-length rows; later changes are not watched.
        disposableManager.add(
            recChunkDao.getRecZeroRecords()
                .firstOrError()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ lst ->
                    if (lst.isEmpty()) return@subscribe
                    // Events fire in order: zeroFileExist, then the chunk list if any, then
                    // zeroFileSend, which fires even when no file was found.
                    _zeroFileExist.value = Unit
                    // Rows whose file is gone from path are dropped, e.g. three rows with one
                    // missing file hand two chunks on; isLast 1 becomes true, any other value
                    // false.
                    val chunks = lst.filter { File(path, it.file_name).exists() }.map {
                        Chunks(it.chunkId, it.id, it.chunk_num.toLong(), it.file_name, 0, it.isLast == 1)
                    }
                    if (chunks.isNotEmpty()) _serviceChunksList.value = chunks
                    _zeroFileSend.value = Unit
                }, { error -> Log.e("records", "zero records", error) })
        )
    }
}
