/*
 * Singleton front for the network API held in VoiceApiManager. Each method passes its arguments
 * straight to the matching api call and returns that call's Flowable without transforming it, so
 * error handling and threading are left to the api and the subscriber.
 */
package com.evnelio.ai.repository

import com.evnelio.ai.model.httpResponse.AnswerCode
import com.evnelio.ai.model.httpResponse.LocationList
import com.evnelio.ai.model.httpResponse.SendFileAnswer
import com.evnelio.ai.model.httpResponse.SendLogsAnswer
import com.evnelio.ai.model.httpResponse.SendReceiptAnswer
import com.evnelio.ai.model.slot.Slot
import com.evnelio.ai.network.VoiceApiManager

import io.reactivex.Flowable

import java.io.File

class ServerRepository(
    private val api: VoiceApiManager
) {
    companion object {
        const val TAG = "VoiceRepository"

        @Volatile
        private var INSTANCE: ServerRepository? = null

        fun getInstance(api: VoiceApiManager): ServerRepository {
            // Double-checked locking under a volatile field, so at most one instance is built;
            // once one exists, a different api argument passed later has no effect.
            return INSTANCE
                ?: synchronized(ServerRepository::class) {
                INSTANCE
                    ?: ServerRepository(api).also { INSTANCE = it }
            }
        }
    }

    fun auth(random: String, code: String, time: String, sign: String): Flowable<SendFileAnswer> {
        return api.auth(random, code, time, sign)
    }

    fun auth_code(code: String): Flowable<AnswerCode> {
        return api.auth_code(code)
    }

    fun sendFile(
        random: String,
        code: String,
        filename: String,
        fileNo: Int,
        data: String,
        time: String,
        sign: String,
        complete: String,
        locId: Long,
        slotId: String,
    ): Flowable<SendFileAnswer> {
        // All ten arguments are forwarded in the order they are declared.
        return api.sendFile(random, code, filename, fileNo, data, time, sign, complete, locId, slotId)
    }

    fun getLocations(): Flowable<LocationList> {
        return api.getLocations()
    }

    /**
     * When no slot id is given, an empty string is sent.
     */
    fun sendReceipt(qr: String, slotId: String = ""): Flowable<SendReceiptAnswer> {
        return api.sendReceipt(qr,slotId)
    }

    fun receiptSlot():Flowable<Slot>{
        return api.receiptSlot()
    }

    /**
     * The photo File is passed through as-is; this class does not read or check it.
     */
    fun sendReceiptPhoto(photo: File, slotId: String = ""):Flowable<SendReceiptAnswer>{
        return api.sendReceiptPhoto(photo,slotId)
    }

    fun sendLogs(logs:String):Flowable<SendLogsAnswer>{
        return api.sendLogs(logs)
    }
}
