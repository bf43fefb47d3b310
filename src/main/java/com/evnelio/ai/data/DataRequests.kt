/*
 * Stores and queries records and chunks through Room DAOs, running each DAO call on the RxJava io
 * scheduler and handling its result on the Android main thread. addRecord inserts a record and
 * keeps the returned id in currentRecordId, which addChunk and deleteChunksNoUsed then read. Chunk
 * lists found by getRecordChunks go to the optional callback, and the new record's name goes to
 * updateTempNameEvent. Every subscription is added to one DisposableManager.
 */
package com.evnelio.ai.data

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.evnelio.ai.data.db.logs.LogsDao
import com.evnelio.ai.data.db.products.Chunks
import com.evnelio.ai.data.db.products.ChunksDao
import com.evnelio.ai.data.db.records.Records
import com.evnelio.ai.data.db.records.RecordsDao
import com.evnelio.ai.utils.DisposableManager
import com.evnelio.ai.utils.FileUtils

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Date

/**
 * callbackDataRequest may be null or replaced at any time; while it is null, chunk lists fetched
 * by getRecordChunks are logged and then dropped.
 */
class DataRequests(var callbackDataRequest: CallbackDataRequest?=null, private val recordsDao:RecordsDao, private val chunksDao: ChunksDao, private val logsDao: LogsDao) {

    /**
     * Called on the main thread by getRecordChunks, and only with a non-empty list.
     */
    interface CallbackDataRequest {
        fun onChunkList(lst:List<Chunks>)
    }

    private val disposableManager = DisposableManager()
    /**
     * Stays 0 until the first addRecord insert succeeds, so addChunk must run after that insert's
     * success callback or its chunks keep the earlier id.
     */
    private var currentRecordId: Long = 0
    /**
     * Set synchronously in addRecord, but published to updateTempNameEvent only after the insert
     * succeeds.
     */
    private var recordName : String = ""
    /**
     * Row id returned by the most recent successful chunk insert.
     */
    private var currentChunk:Long = 0

    private val _updateTempNameEvent = MutableLiveData<String>()
    val updateTempNameEvent: LiveData<String> get() = _updateTempNameEvent

    private val _chunksListEvent = MutableLiveData<Chunks>()
    val chunksListEvent: LiveData<Chunks> get() = _chunksListEvent



    /**
     * Deferred: the DAO insert runs only on subscription, on the scheduler chosen by subscribeOn,
     * and emits the id the DAO returns.
     */
    private fun addRec(rec: Records): Single<Long> {
        return Single.fromCallable {
            recordsDao.insert(rec) }
    }

    private fun addCh(chunks: Chunks): Single<Long> {
        return Single.fromCallable { chunksDao.insert(chunks) }
    }



    fun currentRecordID():Long{
        return currentRecordId
    }

    fun addRecord() {

        // The name is the Unix time in seconds without its first two digits, e.g. 1712345678901 ms
        // becomes 1712345678 and then "12345678".
        var curtime = Date().time
        curtime/=1000
        var curStr = curtime.toString()

        recordName = curStr.substring(2)

        // The id passed here is 0; the id used afterwards is the one the insert returns.
        val record = Records(id = 0,
            recordName,
            Date().time / 1000,
            rec_length = 0,
            status =  0,
            file_name = "file.wav",
            "",
            "",
            "",
            photo = "",
            qr = "",
            cntChunks = 0,
            sendChunks = 0)

        val disposable = addRec(record)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // Runs on the main thread because of observeOn, which lets the LiveData below
                    // be set with value instead of postValue.
                    id: Long ->
                    currentRecordId = id
                    _updateTempNameEvent.value = recordName

                    Log.e("editDB", "Record saving is OK? id = $id")
                },
                { error: Throwable ->
                    Log.e("editDB", "Error Record saving", error)
                }
            )
        // The disposable is held so the insert's subscription can be disposed together with the
        // others.
        disposableManager.add(disposable)
    }


    /**
     * Reads currentRecordId when the chunk is built, not when the insert runs; num is widened to
     * Long for chunk_num.
     */
    fun addChunk(name:String, num:Int, isLast:Boolean) {
        Log.e("addChunk", "record = $currentRecordId")
        val chunk = Chunks(
            id = 0,
            currentRecordId,
            chunk_num = num.toLong(),
            file_name = name,
            0,
            isLast = isLast
        )

        val disposable = addCh(chunk)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {id: Long ->
                    currentChunk = id
                    Log.e("editDB", "Chank saving is OK? id = $id")
                },
                {
                    error: Throwable ->
                    Log.e("editDB", "Error Chank saving", error)
                }
            )

        disposableManager.add(disposable)
    }

    /**
     * Looks up chunks by rec.id, not by currentRecordId, so it works for any stored record.
     */
    fun getRecordChunks(rec: Records){
        val disposable = chunksDao.getChunksList(rec.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {lst->
                    for(i in lst) Log.d("lst2", "serviese name=${i.file_name} recID=${i.record_id} chunkNum=${i.chunk_num} status=${i.status} last=${i.isLast}, id=${i.id}")
                    // A null or empty result ends here with no callback, so callers get no signal
                    // that nothing was found.
                    if(!lst.isNullOrEmpty()) {
                        Log.e("editDB1", "chunk send rec id = ${rec.id} cunckId= ${lst[0].id}")
                        callbackDataRequest?.onChunkList(lst)
                    }
                },
                { error: Throwable ->
                    Log.e("editDB", "Error Chank saving", error)
                }
            )
        disposableManager.add(disposable)
    }

    fun removeChunkList(recId:Long, fileUtils: FileUtils){
        // The chunks are chosen by recId. The files for the returned list are then removed on
        // the main thread.
        val disposable = chunksDao.removeChunkList(recId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {lst->
                    Log.e("lst123", "currentRecordId ${currentRecordId}")
                    // On failure only the error is logged and no files are removed.
                    fileUtils.removeFirstFiles(lst)
                },
                { error: Throwable ->
                    Log.e("editDB", "Error Chank saving", error)
                }
            )
        disposableManager.add(disposable)
    }

    /**
     * Works on the record from the last successful addRecord; success needs no action, and a
     * failure is only logged.
     */
    fun deleteChunksNoUsed(){
        val disposable = chunksDao.deleteChunksNoUsed(currentRecordId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {

                },
                { error: Throwable ->
                    Log.e("editDB", "Error Chank saving", error)
                }
            )
        disposableManager.add(disposable)
    }


    /**
     * andThen starts clearing records only after chunks are cleared, so a failure in clearing
     * chunks leaves records untouched. The final callbacks come from the records step, which has
     * no observeOn, so they run off the main thread.
     */
    fun clearBase(){
        val disposable = chunksDao.clearChunks()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .andThen(recordsDao.clearRecords().subscribeOn(Schedulers.io()))
            .subscribe(

                {
                    Log.e("editDB", "UPDATE saving is OK? id = ")
                },
                { error: Throwable ->
                    Log.e("editDB", "Error Chank saving", error)
                }
            )
        disposableManager.add(disposable)
    }

    /**
     * Updates the slot of the record given by recId; success only writes a log line.
     */
    fun updateSlot(recId:Long, slot:String){
        val disposable = recordsDao.updateSlot(recId, slot)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {

                    Log.e("editDB2", "updateRecorSlot id = ${currentRecordId}")

                },
                { error: Throwable ->
                    Log.e("editDB", "updateRecorSlot saving", error)
                }
            )
        disposableManager.add(disposable)
    }

    /**
     * pathSend and path are passed to the DAO in this order; no in-memory state changes.
     */
    fun updatePhoto(recId:Long, pathSend:String, path:String){
        val disposable = recordsDao.updatePhoto(recId, pathSend, path)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    Log.e("editDB2", "updatePhoto id = ${recId}")
                },
                { error: Throwable ->
                    Log.e("editDB", "updatePhoto saving", error)
                }
            )
        disposableManager.add(disposable)
    }

    /**
     * Writes sendReceipt and qr for recId; like the other updates it keeps no result.
     */
    fun updateQr(recId:Long, sendReceipt:String, qr:String){
        Log.e("editDB2", "updateQrid1 = ${recId}")
        val disposable = recordsDao.updateQr(recId, sendReceipt, qr)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    Log.e("editDB2", "updateQr id = ${recId}")
                },
                { error: Throwable ->
                    Log.e("editDB", "updateQr saving", error)
                }
            )
        disposableManager.add(disposable)
    }
}
