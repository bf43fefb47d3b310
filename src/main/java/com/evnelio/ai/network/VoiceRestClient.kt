/*
 * Builds the shared Retrofit client behind VoiceApi. It uses an OkHttp client with 30-second
 * connect, read and write timeouts, a header-level logger and an interceptor that marks every
 * request as JSON and logs its method, URL and header names. Gson converts bodies, and the RxJava2
 * adapter lets VoiceApi methods return Flowable streams. The client is a lazily created singleton,
 * and the api property makes the VoiceApi proxy on first read.
 */
package com.evnelio.ai.network

import android.util.Log
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor
import okio.Buffer
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class VoiceRestClient {

    private val retrofit: Retrofit

    companion object {
        const val TAG = "VoiceRestClient"
        private const val BASE_URL = "https://api.example"
        private const val X_CLIENT_TYPE = "X-Client-Type"
        private const val X_CLIENT_VERSION = "X-Client-Version"
        private const val X_CLIENT_BUILD_NUMBER = "X-Client-BuildNumber"
        private const val CLIENT_TYPE = "Android"

        @Volatile private var instance: VoiceRestClient? = null

        /**
         * Double-checked locking, so the setup in init runs only on the first getInstance call.
         */
        fun getInstance(): VoiceRestClient =
                instance ?: synchronized(VoiceRestClient::class) {
                    instance ?: VoiceRestClient().also { instance = it }
                }
    }

    init {

        val httpClient = okhttp3.OkHttpClient.Builder()

        httpClient.connectTimeout(30, TimeUnit.SECONDS)
        httpClient.readTimeout(30,TimeUnit.SECONDS)
        httpClient.writeTimeout(30,TimeUnit.SECONDS)

        val logger = HttpLoggingInterceptor()
        // HEADERS level logs no bodies, which carry codes, signatures and tokens; of the headers
        // only Authorization is masked.
        logger.level = HttpLoggingInterceptor.Level.HEADERS
        logger.redactHeader("Authorization")
        // OkHttp runs interceptors in the order they are added, so this logger sees the request
        // before the Content-Type and Accept headers below are added.
        httpClient.addInterceptor(logger)

        httpClient.addInterceptor(object : okhttp3.Interceptor{
            override fun intercept(chain: Interceptor.Chain): okhttp3.Response {

                val original = chain.request()

                // Keeps the original method and body. addHeader appends, so a value the call
                // already set stays next to the added one.
                val request = original.newBuilder()
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept", "application/json")
                    .method(original.method, original.body)
                    .build()


                Log.d(TAG, "request: ${request.method} ${request.url}, header: " + request.headers.names() + ", params: ${request.body}")
                // Only logs the body's size; the returned text is dropped.
                bodyToString(request)

                return chain.proceed(request)
            }
        })

        // The system property voice.api.url, where set, points the app at another server.
        retrofit = Retrofit.Builder()
            .baseUrl(System.getProperty("voice.api.url") ?: BASE_URL)
            .client(httpClient.build())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()

    }

    /**
     * Returns "" for a request with no body, such as a GET, and a fixed error text when writing
     * the body throws IOException, so the request goes on either way.
     */
    private fun bodyToString(request: Request): String {
        try {
            val copy = request.newBuilder().build()

            val buffer = Buffer()

            if (copy.body != null) {
                copy.body!!.writeTo(buffer)
                val content = buffer.readUtf8()
                Log.d("request", "${content.length} chars")

                return content
            }
            else
                return ""

        } catch (e: IOException) {
            return "bodyToString error."
        }
    }

    private var _api: VoiceApi? = null
    /**
     * Built from retrofit on the first read and cached in _api, so later reads get the same proxy.
     * The check only narrows the nullable type.
     */
    val api: VoiceApi
        get() {
            if (_api == null) {
                _api = retrofit.create(VoiceApi::class.java)
            }

            return checkNotNull(_api) { "VoiceApi not initialized" }
        }

    private fun getBase64Auth():String{
        return "Basic <BASE64_CREDENTIALS>"
    }

}
