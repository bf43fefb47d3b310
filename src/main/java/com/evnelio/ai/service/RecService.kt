/*
 * Runs as a foreground service that records mono 16-bit microphone audio at 16000 Hz into numbered
 * WAV chunks and uploads those chunks one at a time. startRecorderService creates the AudioRecord
 * and a thread running AudioData. That thread appends PCM to a raw file and calls fileToWav each
 * time the byte count passes its threshold. stopRecorderService ends the loop, joins the thread
 * and converts the final chunk. The onChunkList callback, which this service implements for
 * DataRequests, passes chunk lists to httpSendChunck, which signs and sends the first chunk,
 * deletes its file and recurses on the rest. showNotif keeps one notification in step with the
 * idle, recording or uploading state, and its buttons reach receiverAction through a single
 * broadcast intent.
 */
package com.evnelio.ai.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.Color
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Binder
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.os.SystemClock
import android.util.Log

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat

import com.evnelio.ai.MainActivity
import com.evnelio.ai.R
import com.evnelio.ai.api.OperationValues
import com.evnelio.ai.data.DataRequests
import com.evnelio.ai.data.db.logs.LogsDao
import com.evnelio.ai.data.db.products.Chunks
import com.evnelio.ai.data.db.products.ChunksDao
import com.evnelio.ai.data.db.records.RecordsDao
import com.evnelio.ai.model.httpResponse.SendFileAnswer
import com.evnelio.ai.provideDatabase
import com.evnelio.ai.provideServerRepository
import com.evnelio.ai.repository.ServerRepository
import com.evnelio.ai.utils.DisposableManager
import com.evnelio.ai.utils.FileUtils
import com.evnelio.ai.utils.Utils
import com.google.gson.Gson

import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleObserver
import io.reactivex.SingleSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date

import okhttp3.OkHttpClient

class RecService : Service(), ServiceConnection, DataRequests.CallbackDataRequest {
    // Binder given to clients
    private val binder = LocalBinder()

    /**
     * Holds the Rx subscriptions of database updates and uploads. sendListToServer clears it
     * before a new upload and onDestroy clears it on teardown, which cancels any chain it still
     * holds.
     */
    val disposableManager = DisposableManager()

    /**
     * Target .wav of the chunk being converted; fileToWav reassigns it on every call.
     */
    var new_audio: File? = null
    /**
     * Raw PCM file the recording loop is writing to now. fileToWav deletes it after a successful
     * copy and, while recording continues, points it at a new raw file.
     */
    var temp_audio: File? = null
    /**
     * Directory for raw and wav chunks, set once in onCreate to cache/audiofiles; removeFile
     * builds the same path by itself.
     */
    var sdDir: File? = null

    private var recordingThread: Thread? = null

    /**
     * Bytes written to the current raw chunk. fileToWav resets it to 0, so the threshold in
     * AudioData is counted per chunk.
     */
    var totalreadCount = 0
    /**
     * Loop flag for AudioData. Stop and onDestroy clear it before joining the recording thread;
     * without that, join would wait forever.
     */
    var reading = false

    private var audioRecord: AudioRecord? = null

    /**
     * fileToWav sets SEND_FILE for intermediate chunks and SEND_FILE_LAST for the final one.
     */
    var operationType = 0

    private lateinit var recordsDao: RecordsDao
    private lateinit var chunksDao: ChunksDao
    private lateinit var logsDao: LogsDao
    private lateinit var serverRepository: ServerRepository
    private lateinit var dataRequests: DataRequests

    var timeStart: Long = 0

    private lateinit var client: OkHttpClient

    var recordTimeRun: Long = 0

    /**
     * Stream onto temp_audio. AudioData and fileToWav open it; fileToWav closes it before each
     * conversion, and AudioData closes it when its loop ends.
     */
    var os: FileOutputStream? = null
    private var lastChunckNum = 0

    var context: Context = this

    val gson = Gson()

    /**
     * User code set by login. When it is blank, httpSendChunck shows an error and sends nothing;
     * otherwise it is sent and also hashed into the request signature.
     */
    private var code = ""
    /**
     * Sent with every chunk; empty until setSlotID is called.
     */
    private var slotID = ""

    /**
     * Copy buffer for copyWaveFile only; it has no link to the recorder buffer.
     */
    private val myBufferSize = 8192
    /**
     * Used both to open the AudioRecord and in the WAV header, so the recorded rate and the
     * declared rate always match.
     */
    private val RECORDER_SAMPLERATE = 16000

    /**
     * createAudioRecorder replaces this with AudioRecord.getMinBufferSize. AudioData reads with a
     * buffer of this size, while the recorder itself gets four times as much.
     */
    var minInternalBufferSize = 100

    /**
     * Record base name, set by the updateTempNameEvent observer; every chunk file name starts with
     * it.
     */
    private var tempFileName = ""

    val recordFileName: String
        get() = tempFileName

    /**
     * Number of the next chunk, starting at 1. fileToWav increments it once per chunk and
     * stopRecorderService resets it.
     */
    private var iterator = 1

    /**
     * One broadcast intent shared by all notification buttons. showNotif rewrites its action
     * extra, and onCreate pins it to this package.
     */
    val intentAction = Intent("com.evnelio.ai.ACTION_INTENT")

    /**
     * Sent with every chunk; 0 until setLocID is called.
     */
    private var locID: Long = 0L

    /**
     * Stores the QR text on the record that DataRequests reports as current, with every ampersand
     * turned into a space. The update runs on the IO scheduler and only its outcome is logged.
     */
    fun insertReceipt(qr: String) {
        disposableManager.add(
                recordsDao.updateReceipt(
                        dataRequests.currentRecordID(),
                        qr.replace("&", " ")
                )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            Log.e("receipt1", "insert receipt $qr")
                        }) { throwable: Throwable? ->
                            Log.e(
                                    "socket18",
                                    "Error update time",
                                    throwable
                            )
                        }
        )
    }


    /**
     * The DAOs and DataRequests must exist before observeLiveData subscribes to DataRequests
     * events. They must also exist before showNotif(0), which puts the service in the foreground
     * as soon as it is created.
     */
    override fun onCreate() {
        recordsDao = provideDatabase(context).recordsDao()
        chunksDao = provideDatabase(context).chunksDao()
        logsDao = provideDatabase(context).logsDao()
        serverRepository = provideServerRepository(context)

        dataRequests = DataRequests(this, recordsDao, chunksDao, logsDao)
        client = OkHttpClient()

        observeLiveData()
        showNotif(0)

        val filter = IntentFilter()
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        // Both receivers go on the application context, so onDestroy must unregister them from
        // that same context.
        applicationContext.registerReceiver(receiver, filter)

        // Pinning the package means the button broadcasts can reach only receivers inside this
        // app.
        intentAction.setPackage(packageName)
        val filterAction = IntentFilter("com.evnelio.ai.ACTION_INTENT")
        // androidx.core 1.6 has no registerReceiver with flags; the flag exists from API 33 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            applicationContext.registerReceiver(receiverAction, filterAction, Context.RECEIVER_NOT_EXPORTED)
        } else {
            applicationContext.registerReceiver(receiverAction, filterAction)
        }

        // Audio files live in app cache under audiofiles, which needs no external storage.
        val sdDirStr = applicationContext.cacheDir.absolutePath + "/audiofiles"
        val sddir1 = File(sdDirStr)
        if (!sddir1.exists()) {
            // mkdirs also creates any missing parent directory; its result is not checked.
            sddir1.mkdirs()
        }
        sdDir = sddir1
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            Log.d("myLog", "directory $sdDir")
        }
    }


    /**
     * Set by the bound client through setCallbacks. Every call on it is null-safe, so events are
     * dropped while no client is attached.
     */
    private var callbackService: Callbacks? = null
    private var nowSendingFile = false

    /**
     * observeForever binds these observers to no lifecycle, so they stay active as long as the
     * DataRequests instance lives. Each new temp name becomes the record base name, goes to the
     * client with the current record id, and switches the notification to its recording state.
     */
    private fun observeLiveData() {
        Log.e("obsrve", "send34")
        dataRequests.updateTempNameEvent.observeForever({
            Log.e("send", "send34")
            tempFileName = it
            callbackService?.sendFileName(it, dataRequests.currentRecordID())
            showNotif(1)
        })
        dataRequests.chunksListEvent.observeForever({
            Log.e("send", "send2")
        })

        act?.chunksListEvent1?.observeForever {
            Log.i("action0", "123")
        }
    }

    private var act: ActionReceiver? = null


    /**
     * Only logs and returns true; it changes no state.
     */
    fun initialize(): Boolean {
        Log.i("Service.TAG", "Init")
        return true
    }

    /**
     * Cached by the first showNotif call so the channel is created once. It is empty below API 26,
     * where NotificationCompat ignores channels.
     */
    private var channelId: String? = null

    /**
     * Rebuilds and reposts the foreground notification. Type 0 is idle, 1 is recording, and 2 is
     * uploading after a stop, until the upload ends. Id 101 is reused, so each call replaces the
     * previous notification. Other types keep only the base builder.
     */
    private fun showNotif(type: Int) {
        if (channelId == null) {
            channelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel("my_service", "My Background Service")
            } else ""
        }
        val intent = Intent(this, MainActivity::class.java)

        // From API 31 on, a PendingIntent must state whether it is mutable. The activity intent
        // carries no extras that change, so FLAG_IMMUTABLE alone is used there.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        val contentIntent = PendingIntent.getActivity(this, 0, intent, flags)

        // channelId was assigned just above, so the non-null assertion always holds.
        val notificationBuilder = NotificationCompat.Builder(this, channelId!!)

        val notification = notificationBuilder
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)
        Log.e("type", "type=" + type)
        when (type) {
            0 -> {
                // All three states use broadcast request code 1 and the same intentAction object.
                // Only the "action" extra tells actionClose and actionStop apart, so each state
                // updates the extras of that one PendingIntent.
                intentAction.putExtra("action", "actionClose")
                val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }
                val pIntentAction = PendingIntent.getBroadcast(
                        context, 1, intentAction, flags
                )
                notification.setStyle(NotificationCompat.BigTextStyle().bigText("Запись не включена"))
                        .setSmallIcon(R.drawable.ic_no_mic)
                        .addAction(
                                R.drawable.ic_no_mic,
                                "ЗАКРЫТЬ",
                                pIntentAction
                        )
                        .addAction(
                                R.drawable.ic_no_mic,
                                "ОТКРЫТЬ",
                                contentIntent
                        )
            }
            1 -> {
                intentAction.putExtra("action", "actionStop")
                val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }
                val pIntentAction = PendingIntent.getBroadcast(
                        context, 1, intentAction, flags
                )
                notification.setStyle(NotificationCompat.BigTextStyle().bigText("Запись $tempFileName"))
                        .setSmallIcon(R.drawable.ic_mic)
                        .addAction(
                                R.drawable.ic_mic,
                                "СТОП",
                                pIntentAction
                        )
                        .addAction(
                                R.drawable.ic_mic,
                                "ОТКРЫТЬ",
                                contentIntent
                        )

            }
            2 -> {
                Log.e("and111", "actionClose")
                intentAction.putExtra("action", "actionClose")
                val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }
                val pIntentAction = PendingIntent.getBroadcast(
                        context, 1, intentAction, flags
                )
                notification.setStyle(NotificationCompat.BigTextStyle().bigText("Отправка данных на сервер, запись остановлена"))
                        .setSmallIcon(R.drawable.ic_no_mic)
                        .addAction(
                                R.drawable.ic_no_mic,
                                "ЗАКРЫТЬ",
                                pIntentAction
                        )
                        .addAction(
                                R.drawable.ic_no_mic,
                                "ОТКРЫТЬ",
                                contentIntent
                        )
            }
            else -> {}
        }
        // Tapping the notification body opens MainActivity in every state, including the types
        // that add no buttons.
        notification.setContentIntent(contentIntent)

        startForeground(101, notification.build())
    }

    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
        }
    }
    /**
     * Handles the notification buttons. Close tells the client and stops the service; stop ends
     * the recording and switches to the uploading notification.
     */
    private val receiverAction: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.getStringExtra("action")

            if (action != null) {
                when (action) {
                    "actionClose" -> {
                        Log.i("action0", "actionClose")
                        callbackService?.closeApp()
                        stopSelf()
                    }
                    "actionStop" -> {
                        stopRecorderService()
                    }
                    else -> {}
                }
            }

            // Sent after every button press, so the notification shade closes even when the extra
            // is missing or unknown.
            context.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(channelId: String, channelName: String): String {
        // The channel is created with IMPORTANCE_NONE. From API 26 on, channel importance takes
        // the place of the builder's PRIORITY_HIGH.
        val chan = NotificationChannel(
                channelId,
                channelName, NotificationManager.IMPORTANCE_NONE
        )
        chan.lightColor = Color.BLUE
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val service = (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
        service.createNotificationChannel(chan)
        return channelId
    }

    /**
     * Stores the code that httpSendChunck sends and signs with; nothing is validated here.
     */
    fun login(userCode: String) {
        Log.e("logincode", "======== userCode = $userCode =======")
        code = userCode
    }

    /**
     * reading is cleared before join so that the loop can exit. Only after that is the recorder
     * released, so AudioData never reads from a released recorder.
     */
    override fun onDestroy() {
        applicationContext.unregisterReceiver(receiver)
        applicationContext.unregisterReceiver(receiverAction)
        reading = false
        recordingThread?.join()
        audioRecord?.release()
        disposableManager.clear()
        super.onDestroy()
    }

    /**
     * Mono 16-bit PCM at 16000 Hz is 32000 bytes per second. The internal buffer is four times the
     * platform minimum, so the recorder can hold several reads of audio while the thread is busy
     * in fileToWav.
     */
    private fun createAudioRecorder() {
        Log.e("audiorec", "createAudioRecorder")
        val channelConfig: Int = AudioFormat.CHANNEL_IN_MONO
        val audioFormat: Int = AudioFormat.ENCODING_PCM_16BIT
        minInternalBufferSize = AudioRecord.getMinBufferSize(
                RECORDER_SAMPLERATE, channelConfig, audioFormat
        )
        val internalBufferSize = minInternalBufferSize * 4
        audioRecord = AudioRecord(
                MediaRecorder.AudioSource.MIC, RECORDER_SAMPLERATE,
                channelConfig, audioFormat, internalBufferSize
        )
    }

    /**
     * timeStart is wall-clock time, used for the record length at stop. recordTimeRun is monotonic
     * time and is reset to 0 on stop. A recorder is created only when none exists, and stop always
     * sets it to null.
     */
    fun startRecorderService() {
        timeStart = Date().time
        recordTimeRun = SystemClock.elapsedRealtime()
        Log.d("myLog", "start record")
        if (audioRecord == null) {
            createAudioRecorder()
        }
        lastChunckNum = 0
        // reading must be true before the thread starts, or the AudioData loop would exit at once.
        reading = true
        dataRequests.addRecord()

        // The loop runs on this dedicated thread; stopRecorderService and onDestroy both join it.
        recordingThread = Thread({ AudioData() }, "AudioRecorder Thread")
        recordingThread!!.start()
    }

    /**
     * Does nothing unless a recorder exists. reading is cleared first so the loop stops, and the
     * recording thread is awaited. The recorder is then released and nulled, so the next start
     * creates a fresh one.
     */
    fun stopRecorderService() {
        if (audioRecord == null) return
        Log.e("snd111", "stop service")
        recordTimeRun = 0
        reading = false
        recordingThread?.join()
        // Switches to the uploading notification before the final chunk is converted.
        showNotif(2)
        audioRecord!!.stop()
        audioRecord!!.release()
        audioRecord = null
        recordingThread = null
        // This runs only after join, so the recording thread can no longer call fileToWav or write
        // to os at the same moment.
        fileToWav(true)
        // Restarts numbering, so the next recording's chunks begin at _n1 again.
        iterator = 1
        // The length is stored in whole seconds of wall time since start, e.g. 95400 ms gives 95.
        // On success the client reloads its list.
        disposableManager.add(
                recordsDao.updateRecLength(
                        dataRequests.currentRecordID(), (Date().time - timeStart) / 1000
                )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            callbackService?.reloadList()
                        }) { throwable: Throwable? ->
                            Log.e(
                                    "socket18",
                                    "Error update time",
                                    throwable
                            )
                        }
        )
    }

    /**
     * Closes the current raw file, turns it into a numbered .wav chunk and records it. Unless this
     * is the last chunk, it then opens a new raw file. The order matters: the stream is closed
     * before copying so all written bytes are in the file, and the raw file is deleted only after
     * a successful copy.
     */
    private fun fileToWav(lastFile: Boolean) {
        try {
            os?.close()
            try {
                // Chunk names use the current iterator. Trace: the loop opens x_n1.raw. The first
                // split writes x_n1.wav, reopens x_n1.raw for new audio and sets iterator to 2.
                // The next split then writes x_n2.wav from that same raw name.
                new_audio = File(
                        sdDir,
                        tempFileName + "_n" + iterator + ".wav"
                )
                // The chunk is registered before the copy, so it is recorded even when the copy
                // fails. lastFile marks the final chunk of the record.
                dataRequests.addChunk(
                        tempFileName + "_n" + iterator + ".wav",
                        iterator,
                        lastFile
                )
                var copied = false
                if (temp_audio != null) {
                    if (new_audio != null) {
                        copied = copyWaveFile(
                                temp_audio!!.absolutePath,
                                new_audio!!.absolutePath
                        )
                    } //копируем в wav
                }
                // A failed copy leaves the raw file on disk.
                if (temp_audio != null && copied) {
                    temp_audio!!.delete()
                }
                if (sdDir != null) {
                    dataRequests.removeChunkList(dataRequests.currentRecordID(), FileUtils(sdDir!!))
                }
                dataRequests.deleteChunksNoUsed()
                // Restarts the per-chunk byte count that AudioData compares with its threshold.
                totalreadCount = 0
                if (!lastFile) {
                    operationType = OperationValues.SEND_FILE.value
                    temp_audio = File(
                            sdDir,
                            tempFileName + "_n" + iterator + ".raw"
                    )
                    // FileOutputStream creates or truncates the file, so the next chunk's audio
                    // starts at byte 0.
                    os = FileOutputStream(temp_audio)
                    lastChunckNum = iterator
                } else {
                    Log.d("iterator", "enter $iterator")

                    operationType = OperationValues.SEND_FILE_LAST.value
                }

                if (!nowSendingFile) {
                    Log.e("tag400", "sendingFile")
                }
                iterator++
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Body of the recording thread. It relies on createAudioRecorder having run first, because it
     * uses both the recorder and minInternalBufferSize.
     */
    protected fun AudioData() {
        audioRecord!!.startRecording()
        val myBuffer = ByteArray(minInternalBufferSize)
        Log.e("buffer123", "size=$minInternalBufferSize")
        try {
            temp_audio = File(
                    sdDir,
                    tempFileName + "_n" + iterator + ".raw"
            )
            os = FileOutputStream(temp_audio)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
        while (reading) {
            // read blocks until audio arrives and returns a negative code on error; the check
            // below skips that case.
            val readCount = audioRecord!!.read(myBuffer, 0, myBuffer.size)
            if (readCount > 0) {
                try {
                    if (os != null) os!!.write(myBuffer, 0, readCount)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                totalreadCount += readCount
            }
            // Start a new chunk once enough bytes have been recorded
            if (totalreadCount > 478000) {
                Log.d("myLog", "enter 10000000")
                // 478000 bytes at 32000 bytes per second is about 14.9 s, so each chunk closes
                // after roughly 15 seconds. The check runs only after a full read, so a chunk can
                // pass the threshold by up to one buffer.
                fileToWav(false)
            }
        }
        try {
            // Closes whatever stream is open when the loop ends; stopRecorderService later closes
            // it again in fileToWav before the final conversion.
            if (os != null) os!!.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Writes a WAV header and then copies the raw PCM bytes unchanged. The data size in the header
     * is the raw file length, and the RIFF size is that length plus 36. Errors are printed and
     * give false; both streams are closed either way.
     */
    private fun copyWaveFile(inFilename: String, outFilename: String): Boolean {
        var `in`: FileInputStream? = null
        var out: FileOutputStream? = null
        var totalAudioLen: Long = 0
        val longSampleRate = RECORDER_SAMPLERATE.toLong()
        val channels = 1
        val byteRate =
                (AudioHandler.RECORDER_BPP * RECORDER_SAMPLERATE * channels / 8).toLong()
        val data = ByteArray(myBufferSize)
        try {
            `in` = FileInputStream(inFilename)
            out = FileOutputStream(outFilename)
            // The size is read before copying, and the writer has already closed the raw file, so
            // the header length matches the bytes copied below.
            totalAudioLen = `in`.channel.size()
            val totalDataLen: Long = totalAudioLen + 36
            AudioHandler.WriteWaveFileHeader(
                    out, totalAudioLen, totalDataLen, longSampleRate, channels, byteRate
            )
            var read = `in`.read(data)
            while (read != -1) {
                out.write(data, 0, read)
                read = `in`.read(data)
            }
            // These streams are closed again in finally; a second close on a file stream has no
            // effect.
            `in`.close()
            out.close()
            return true
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            `in`?.close()
            out?.close()
        }
        return false
    }

    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    /**
     * Gives the bound client this service instance, so it can call its public methods such as
     * startRecorderService, login and the setters.
     */
    inner class LocalBinder : Binder() {
        val service: RecService get() = this@RecService
    }

    override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
        TODO("Not yet implemented")
    }

    override fun onServiceDisconnected(componentName: ComponentName) {
        TODO("Not yet implemented")
    }

    /**
     * Passing null detaches the client; the safe calls then drop later events.
     */
    fun setCallbacks(callbacks: Callbacks?) {
        callbackService = callbacks
    }


    interface Callbacks {
        fun sendFileName(fileName: String, recNum: Long)
        fun onErrorLogin()
        fun noConnection()
        fun reloadList()
        fun recordSendSuccess(name: String, recID: Long)
        fun onSendChunck(num: String)
        fun onChunkWrite(fileName: String, chunkNum: Int, isLastChunk: Boolean)
        fun showErrorMessage(title: String, text: String)
        fun onLoginService(sdDir: File)
        fun closeApp()
    }

    /**
     * Uploads only lst[0] and, once its database updates succeed, calls itself with the rest.
     * Chunks therefore go out strictly in order, one request at a time. lst must not be empty;
     * sendListToServer checks that.
     */
    fun httpSendChunck(lst: List<Chunks>) {
        val mlst = lst.toMutableList()
        Log.e("lst1", "chunk_name=" + lst[0].file_name)
        if (code.isBlank()) {
            callbackService?.showErrorMessage("Внимание", "Отправка невозможна, код пустойб пройдите авторизацию заново!")
            return
        }

        // The record name is the file name up to its first underscore, e.g. rec42_n3.wav gives
        // rec42. A name without an underscore makes substring throw.
        var sRecordName = lst[0].file_name.substring(0, lst[0].file_name.indexOf("_"))

        var cntChunks = 0
        var sendChunks = 0
        var aFile: File = File(sdDir, mlst[0].file_name)

        var currentChunkID = mlst[0].chunk_num.toInt()

        // Seconds since the epoch. The same value is sent as a string and hashed into the
        // signature, so both are taken from this one variable.
        var curtime = Date().time / 1000

        var randomStr = Utils.getRandomString(64)
        // The signature is the SHA-1 of the random string, time, code and a fixed suffix joined by
        // slashes. The same randomStr, code and curtime values are also passed to sendFile below.
        var aToSHA1 = randomStr + "/" + curtime.toString() + "/" + code + "/" + "SIGN_SALT_PLACEHOLDER"
        val sSHA1 = Utils.sha1Hash(aToSHA1)

        // Set to 1 only for a chunk flagged isLast. The same value decides later whether
        // recordSendSuccess fires.
        val complete = if (mlst[0].isLast) "1" else ""

        // The whole chunk file is read from sdDir and Base64-encoded in memory before the request
        // is built.
        val fileBase64 = Utils.convertToBase64(aFile)

        disposableManager.add(
                serverRepository.sendFile(
                        randomStr,
                        code,
                        sRecordName,
                        currentChunkID,
                        fileBase64,
                        curtime.toString(),
                        sSHA1,
                        complete,
                        locID,
                        slotID
                )
                        .flatMapSingle { item: SendFileAnswer ->
                            Log.e("empty1234", "empty1")

                            // On failure, the text of the first error goes to errorSendMessage. On
                            // success, the local file is deleted before any database step runs.
                            return@flatMapSingle if (!item.success) {
                                item.errors?.get(0)?.error?.let {
                                    errorSendMessage(it)
                                }

                            } else {
                                removeFile(mlst[0].file_name)
                            }
                        }
                        .flatMapCompletable {
                            Log.e("empty1234", "empty2")
                            chunksDao.updateReadyStatus(mlst[0].id)
                            cntChunks =
                                    chunksDao.getCountChunks(mlst[0].record_id).takeIf { cntChunks == 0 } ?: 0
                            sendChunks = chunksDao.getCountChunks(mlst[0].record_id)
                            // Whether this completable succeeds decides whether the success branch
                            // below runs and the next chunk is sent.
                            return@flatMapCompletable recordsDao.updateCountChunks(
                                    mlst[0].record_id, cntChunks, sendChunks
                            )
                        }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            Log.e("empty1234", "empty3")
                            // The client hears each chunk name as it finishes. The sent chunk is
                            // then dropped, and the rest go through a fresh call.
                            callbackService?.onSendChunck(mlst[0].file_name)
                            mlst.removeAt(0)
                            if (mlst.size > 0) {
                                httpSendChunck(mlst)
                            } else {
                                if(complete == "1"){
                                    callbackService?.recordSendSuccess(sRecordName, lst[0].record_id)
                                }
                                nowSendingFile = false
                                // Goes back from the uploading notification to idle only if no new
                                // recording has started in the meantime.
                                if (!reading) showNotif(0)
                            }
                        }) { throwable: Throwable? ->
                            Log.e(
                                    "socket18",
                                    "Error Chank saving",
                                    throwable
                            )
                        }
        )
    }

    /**
     * Shows the message to the client. The returned source calls neither onSuccess nor onError on
     * its observer, so an upload chain that flat-maps into it never reaches its subscribe
     * callbacks.
     */
    fun errorSendMessage(message: String): SingleSource<SendFileAnswer> {
        return SingleSource { singleObserver: SingleObserver<in SendFileAnswer> ->
            Log.e("empty1234", "empty1234")
            callbackService?.showErrorMessage("Отправка файла", message)
        }
    }

    /**
     * Deletes a chunk by name from cache/audiofiles, the same directory as sdDir, and emits the
     * result of File.delete. A missing file gives false, not an error.
     */
    fun removeFile(fileName: String): Single<Boolean> {
        return Single.create { emitter: SingleEmitter<Boolean> ->
            Log.e("socket18", "send remove file = 123")
            val removeFile = File(applicationContext.cacheDir.absolutePath + "/audiofiles/" + fileName)
            val deleted = removeFile.delete()
            emitter.onSuccess(deleted)
        }
    }

    /**
     * Clearing first cancels any upload chain or database update still held, so only the newest
     * list is sent. An empty list then sends nothing.
     */
    fun sendListToServer(lst: List<Chunks>) {
        disposableManager.clear()
        if (lst.isEmpty()) return
        httpSendChunck(lst)
    }

    /**
     * The slot id goes with every chunk sent after this call.
     */
    fun setSlotID(slot: String) {
        slotID = slot
    }

    fun setLocID(loc: Long) {
        locID = loc
    }

    /**
     * Callback from the DataRequests object that onCreate built with this service; the list goes
     * straight to the upload.
     */
    override fun onChunkList(lst: List<Chunks>) {
        Log.i("lst1", "action serviese")

        sendListToServer(lst)
    }
}
