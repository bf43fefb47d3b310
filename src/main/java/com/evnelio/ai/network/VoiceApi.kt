/*
 * Retrofit service declaration for the app's backend. Each method maps to one POST endpoint and
 * returns an RxJava Flowable whose item is the response body converted into the named model class.
 * All methods but the photo upload send form-encoded fields. Every method also sets the
 * Authorization header, an app id header, a platform header and a version header. Kotlin callers
 * may omit the parameters that have defaults.
 */
package com.evnelio.ai.network

import android.os.Build

import com.evnelio.ai.model.httpResponse.AnswerCode
import com.evnelio.ai.model.httpResponse.LocationList
import com.evnelio.ai.model.httpResponse.SendFileAnswer
import com.evnelio.ai.model.httpResponse.SendLogsAnswer
import com.evnelio.ai.model.httpResponse.SendReceiptAnswer
import com.evnelio.ai.model.slot.Slot

import io.reactivex.Flowable

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * Retrofit generates the implementation at runtime from these annotations, so each parameter's
 * annotation name is the exact field or header name sent.
 */
interface VoiceApi {
    /**
     * Sends random, code, time and sign as form fields; the reply is parsed as SendFileAnswer, the
     * same type the audio upload uses.
     */
    @FormUrlEncoded
    @POST("api/auth")
    fun auth (@Field("random") random:String,
              @Field("code") code:String,
              @Field("time") time:String,
              @Field("sign") sign:String,


              @Header("Authorization") accessToken: String = "",
              @Header("x-app-id") appId:String,
              @Header("x-app-platform") appPlatform: String = "Android ${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})",
              @Header("x-app-version") appVersion: String = "1.0.50"
    ): Flowable<SendFileAnswer>

    /**
     * The code field is nullable here, unlike in auth.
     */
    @FormUrlEncoded
    @POST("api/auth-code")
    fun auth_code (@Field("code") code:String?,

              @Header("Authorization") accessToken:String = "",
              @Header("x-app-id") appId:String,
              @Header("x-app-platform") appPlatform: String = "Android ${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})",
              @Header("x-app-version") appVersion: String = "1.0.50"
    ): Flowable<AnswerCode>


    /**
     * The test field defaults, so a caller normally passes only the token and app id; the
     * Authorization header has no default and must be given.
     */
    @FormUrlEncoded
    @POST("api/v1/locations")
    fun getLocations (@Field("test") test:String = "",

              @Header("Authorization") accessToken:String,
              @Header("x-app-id") appId:String,
              @Header("x-app-platform") appPlatform: String = "Android ${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})",
              @Header("x-app-version") appVersion: String = "1.0.50"
    ): Flowable<LocationList>

    /**
     * Fetches a Slot; its success field defaults to false when the JSON lacks that key.
     */
    @FormUrlEncoded
    @POST("api/v1/receipt/slot")
    fun receiptSlot (@Field("test") test:String = "",

                     @Header("Authorization") accessToken:String,
                     @Header("x-app-id") appId:String,
                     @Header("x-app-platform") appPlatform: String = "Android ${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})",
                     @Header("x-app-version") appVersion: String = "1.0.50"
    ): Flowable<Slot>

    /**
     * Carries one piece of an audio upload, numbered by fileNo, with complete as a string flag and
     * locationId sent as the Long's decimal text.
     */
    @FormUrlEncoded
    @POST("api/audioUpload")
    fun sendFile(@Field("random") random: String,
                 @Field("code") code: String,
                 @Field("fileName") filename: String,
                 @Field("fileNo") fileNo: String,
                 @Field("time") time: String,
                 @Field("sign") sign: String,
                 @Field("data") sdata: String,
                 @Field("complete") complete:String,
                 @Field("location_id") locationId:Long,
                 @Field("receipt_id") receiptId:String,

                 @Header("Authorization") accessToken:String = "",
                 @Header("x-app-id") appId:String,
                 @Header("x-app-platform") appPlatform: String = "Android ${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})",
                 @Header("x-app-version") appVersion: String = "1.0.50"

    ): Flowable<SendFileAnswer>

    /**
     * Posts telemetry text in the data field and expects SendLogsAnswer.
     */
    @FormUrlEncoded
    @POST("api/v1/telemetry")
    fun sendLogs(@Field("data") data: String = "",

                 @Header("Authorization") accessToken:String = "",
                 @Header("x-app-id") appId:String,
                 @Header("x-app-platform") appPlatform: String = "Android ${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})",
                 @Header("x-app-version") appVersion: String = "1.0.50"
    ): Flowable<SendLogsAnswer>

    /**
     * Pushes a receipt's qr text and id; both fields and the Authorization header are required.
     */
    @FormUrlEncoded
    @POST("api/v1/receipt/push")
    fun sendReceipt(@Field("qr") qr:String,
                    @Field("id") id:String,

                 @Header("Authorization") accessToken:String,
                 @Header("x-app-id") appId:String,
                 @Header("x-app-platform") appPlatform: String = "Android ${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})",
                 @Header("x-app-version") appVersion: String = "1.0.50"
    ): Flowable<SendReceiptAnswer>

    /**
     * Multipart upload; the leading slash makes Retrofit resolve this path from the host root
     * rather than under the base URL's path, and a null image part is left out of the body.
     */
    @Multipart
    @POST("/api/v1/receipt/upload-image")
    fun sendReceiptPhoto(@Part("id") id: RequestBody,
                         @Part image: MultipartBody.Part?,

                    @Header("Authorization") accessToken:String,
                    @Header("x-app-id") appId:String,
                    @Header("x-app-platform") appPlatform: String = "Android ${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})",
                    @Header("x-app-version") appVersion: String = "1.0.50"
    ): Flowable<SendReceiptAnswer>

    /**
     * Returns a fixed Authorization value in the HTTP Basic form.
     */
    private fun getBase64Auth() : String {
        return "Basic <BASE64_CREDENTIALS>"
    }
}
