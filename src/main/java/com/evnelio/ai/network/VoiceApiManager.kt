/*
 * Wraps VoiceApi calls with the credentials kept in Settings: each method builds a Bearer value
 * from settings.token, adds settings.appToken and returns the call as an RxJava Flowable. All but
 * the photo upload start from Flowable.just(settings) and flatMap into the api call, so the call
 * is made only once a subscriber arrives, while the Bearer value is fixed when the method runs.
 * The receipt methods fall back to settings.slotId when no slot is given.
 */
package com.evnelio.ai.network

import android.util.Log
import com.evnelio.ai.data.Settings
import com.evnelio.ai.model.httpResponse.AnswerCode
import com.evnelio.ai.model.httpResponse.LocationList
import com.evnelio.ai.model.httpResponse.SendFileAnswer
import com.evnelio.ai.model.httpResponse.SendLogsAnswer
import com.evnelio.ai.model.httpResponse.SendReceiptAnswer
import com.evnelio.ai.model.slot.Slot
import io.reactivex.Flowable
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

class VoiceApiManager(
    private val api: VoiceApi,
    private val settings : Settings){

    companion object{
        const val TAG = "ClientApiManager"
        /**
         * Volatile so that a thread which skips the lock still sees a fully built instance.
         */
        @Volatile
        private var instance: VoiceApiManager? = null

        /**
         * Double-checked locking: the first caller's api and settings build the instance, and the
         * arguments of later calls are ignored once it exists.
         */
        fun getInstance(api: VoiceApi, settings : Settings): VoiceApiManager =
            instance ?: synchronized(VoiceApiManager::class) {
                instance ?: VoiceApiManager(api, settings).also { instance = it }
            }
    }

    /**
     * A token of "ab+c" becomes "Bearer ab%2Bc", while a blank token, even "  ", gives an empty
     * value rather than a bare "Bearer".
     */
    fun auth(random:String, code:String, time:String, sign:String): Flowable<SendFileAnswer> {

        // "+" in the token is sent percent-encoded
        val mToken = if (settings.token.isNotBlank()) {
            "Bearer " + settings.token.replace("+", "%2B")
        }
        else
            ""

        // The flatMap lambda runs on subscription, so settings.appToken is read then, whereas
        // mToken was fixed when auth was called.
        return Flowable.just(settings)
                .flatMap {
                    api.auth(
                        random,
                     code,
                     time,
                     sign,
                            mToken,
                     settings.appToken)
                }

    }

    fun auth_code( code:String): Flowable<AnswerCode> {

        val mToken = if (settings.token.isNotBlank()) {
            "Bearer " + settings.token.replace("+", "%2B")
        }
        else
            ""

        return Flowable.just(settings)
                .flatMap {
                    api.auth_code(
                        code,
                            mToken,
                     settings.appToken)
                }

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
            slotId: String
            ): Flowable<SendFileAnswer> {


        Log.e("socket18","send json = $filename fileNo=$fileNo complete=$complete slotId=$slotId")

        val mToken = if (settings.token.isNotBlank()) {
            "Bearer " + settings.token.replace("+", "%2B")
        }
        else
            ""

        return Flowable.just(settings)
                .flatMap {
                    // Arguments go positionally in api.sendFile's order, which puts data after
                    // time and sign, unlike this method's parameter list. fileNo goes as its
                    // decimal string, so 3 becomes "3".
                    api.sendFile(
                        random,
                            code,
                            filename,
                            fileNo.toString(),
                            time,
                            sign,
                            data,
                            complete,
                            locId,
                            slotId,
                        mToken,
                            settings.appToken
                    )
                }

    }

    fun getLocations(): Flowable<LocationList> {

        val mToken = if (settings.token.isNotBlank()) {
            "Bearer " + settings.token.replace("+", "%2B")
        }
        else
            ""

        return Flowable.just(settings)

                .flatMap {
                    api.getLocations(
                            "",
                            mToken,
                            settings.appToken
                    )
                }

    }

    fun sendReceipt(qr: String, slotId:String): Flowable<SendReceiptAnswer> {

        val mToken = if (settings.token.isNotBlank()) {
            "Bearer " + settings.token.replace("+", "%2B")
        }
        else
            ""

        // Only an empty id falls back to the stored slot. A whitespace-only id such as " " is not
        // empty and is sent as it is, while sendReceiptPhoto tests isBlank instead.
        val slot = if(slotId.isEmpty()) settings.slotId else slotId

        Log.e("socket18", "send json = slotId2="+slot)

        return Flowable.just(settings)
                .flatMap {
                    api.sendReceipt(
                            qr,
                             slot,
                            mToken,
                            settings.appToken
                    )
                }

    }

    fun receiptSlot(): Flowable<Slot> {

        val mToken = if (settings.token.isNotBlank()) {
            "Bearer " + settings.token.replace("+", "%2B")
        }
        else
            ""

        return Flowable.just(settings)

                .flatMap {
                    api.receiptSlot(
                            "",
                            mToken,
                            settings.appToken
                    )
                }

    }

    fun sendLogs(logs: String): Flowable<SendLogsAnswer> {

        val mToken = if (settings.token.isNotBlank()) {
            "Bearer " + settings.token.replace("+", "%2B")
        }
        else
            ""

        return Flowable.just(settings)
                .flatMap {
                    api.sendLogs(
                            logs,
                            mToken,
                            settings.appToken
                    )
                }

    }

    /**
     * Calls the api directly instead of through flatMap, so appToken is read when this method
     * runs. Retrofit's RxJava adapter still sends the request only when the returned Flowable is
     * subscribed.
     */
    fun sendReceiptPhoto(photoFile: File?, slotId:String): Flowable<SendReceiptAnswer> {

        val mToken = if (settings.token.isNotBlank()) {
            "Bearer " + settings.token.replace("+", "%2B")
        }
        else
            ""

        // Here a blank id such as "  " also falls back to settings.slotId.
        val slot = if(slotId.isBlank()) settings.slotId else slotId
        val vPhotoFile: MultipartBody.Part?

        if(photoFile != null) {
            // The file on disk becomes the part body under the form field "image", keeping the
            // file's own name.
            val requestFile = RequestBody.create("multipart/form-data".toMediaTypeOrNull(), photoFile)
            vPhotoFile = MultipartBody.Part.createFormData("image", photoFile.name, requestFile)
        }
        else
            vPhotoFile = null

        Log.e("socket18", "send json = slotId="+slot)

        // The slot id is wrapped as its own text/plain body so it can travel alongside the image
        // part.
        val id = RequestBody.create("text/plain".toMediaTypeOrNull(), slot)

        return api.sendReceiptPhoto(id, vPhotoFile, mToken, settings.appToken)
    }
}
