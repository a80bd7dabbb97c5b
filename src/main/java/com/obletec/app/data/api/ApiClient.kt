/*
 * Wraps the backend HTTP API in suspend functions that run blocking OkHttp calls on the IO
 * dispatcher and decode JSON bodies with kotlinx.serialization. Every call goes through execute,
 * which reads the whole body and turns a non-2xx status into an ApiException built by parseError.
 * The inner AuthInterceptor reads tokens from AuthStore and adds a Bearer header. On a 401 it gets
 * a new access token while holding a lock on this ApiClient instance, then retries once. Requests
 * tagged with NoAuth skip that logic, so the token endpoints never re-enter it.
 */
package com.obletec.app.data.api

import com.obletec.app.data.model.Entitlement
import com.obletec.app.data.model.Job
import com.obletec.app.data.model.JobList
import com.obletec.app.data.model.Me
import com.obletec.app.data.model.TokenResponse
import com.obletec.app.data.model.TutorialResult
import com.obletec.app.data.store.AuthStore
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import okio.BufferedSink

/**
 * Client for the jobs API. Every request is authenticated with the Bearer token (except device
 * registration and refresh). On 401 exactly one refresh (via the refresh token) is attempted, then
 * one device re-registration; if both fail the request is sent once more without a token.
 */
class ApiClient(
    /** base URL is read on every request → a provider instead of a fixed value */
    private val baseUrlProvider: () -> String,
    private val authStore: AuthStore,
    internal val json: Json = Json {
        /**
         * Response fields the models do not declare are dropped instead of failing decoding.
         */
        ignoreUnknownKeys = true
        /**
         * Null properties are left out of encoded JSON rather than written as explicit nulls.
         */
        explicitNulls = false
        /**
         * Properties still holding their default value are written out too.
         */
        encodeDefaults = true
    },
    logging: Boolean = false,
) {
    // The long write timeout allows for slow multipart uploads of large files, and the read
    // timeout allows for slow responses.
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(300, TimeUnit.SECONDS)
        .addInterceptor(AuthInterceptor())
        .apply {
            // BASIC logs only request and response lines, so Authorization headers and bodies stay
            // out of the log.
            if (logging) addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
        }
        .build()

    /** Shared client for callers that need the same auth. */
    val okHttp: OkHttpClient get() = http

    /** Fully qualified URL for a path relative to the base URL. */
    internal fun url(path: String) = "${baseUrlProvider().trimEnd('/')}/${path.trimStart('/')}"

    private val jsonType = "application/json; charset=utf-8".toMediaType()

    // --- auth -------------------------------------------------------------

    /** POST auth/device (unauthenticated) → tokens. */
    suspend fun registerDevice(deviceId: String): TokenResponse = withContext(Dispatchers.IO) {
        val body = buildJsonObject {
            put("device_id", deviceId)
            put("platform", "android")
        }
        // The NoAuth tag makes AuthInterceptor pass this request straight through, with no Bearer
        // header and no 401 handling.
        val resp = execute(
            Request.Builder()
                .url(url("auth/device"))
                .post(body.toString().toRequestBody(jsonType))
                .tag(NoAuth::class.java, NoAuth)
                .build(),
        )
        json.decodeFromString<TokenResponse>(resp)
    }

    /** Refresh the token pair from the refresh token (synchronous, for the interceptor). */
    private fun refreshBlocking(refreshToken: String): TokenResponse? {
        val body = buildJsonObject { put("refresh_token", refreshToken) }
        val req = Request.Builder()
            .url(url("auth/refresh"))
            .post(body.toString().toRequestBody(jsonType))
            .tag(NoAuth::class.java, NoAuth)
            .build()
        // This is a blocking execute because it runs on the interceptor's thread inside the
        // refresh lock. A non-2xx result returns null, so the interceptor falls back to device
        // re-registration.
        http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) return null
            return json.decodeFromString<TokenResponse>(r.body!!.string())
        }
    }

    // --- Me / account -------------------------------------------------------

    suspend fun me(): Me = get("me")
    suspend fun entitlement(): Entitlement = get("me/entitlement")
    // Returns the raw response text; the body is not decoded.
    suspend fun deleteAccount(): String = withContext(Dispatchers.IO) {
        execute(Request.Builder().url(url("me")).delete().build())
    }

    // --- jobs ---------------------------------------------------------------

    suspend fun listJobs(): JobList = get("jobs")
    suspend fun job(id: String): Job = get("jobs/$id")
    suspend fun result(id: String): TutorialResult = get("jobs/$id/result")
    suspend fun deleteJob(id: String) = withContext(Dispatchers.IO) {
        execute(Request.Builder().url(url("jobs/$id")).delete().build())
    }

    // Only builds the address and sends no request. A caller that fetches it through okHttp gets
    // the same Bearer handling.
    fun stemUrl(id: String) = url("jobs/$id/stem")

    fun audioUrl(id: String) = url("jobs/$id/audio")

    /**
     * Streaming upload (multipart). Large files never land fully in RAM: the RequestBody reads
     * chunk-wise from [open] into the sink. The AuthInterceptor transparently runs through Bearer/
     * refresh/401. [onProgress] reports 0f..1f while it is written into the network (for upload progress).
     */
    suspend fun upload(
        title: String,
        mimeType: String,
        sizeBytes: Long,
        open: () -> InputStream,
        rightsAccepted: Boolean,
        onProgress: (Float) -> Unit = {},
    ): Job = withContext(Dispatchers.IO) {
        // OkHttp may call writeTo more than once, for example when it retries a request. Each call
        // opens a fresh stream through open(), and progress starts again from zero.
        val fileBody = object : RequestBody() {
            override fun contentType(): MediaType = mimeType.toMediaType()
            // The declared length must match the bytes the stream yields, or the transfer fails.
            override fun contentLength(): Long = sizeBytes
            override fun writeTo(sink: BufferedSink) {
                var written = 0L
                open().use { input ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        // read returns -1 at end of stream; a read of 0 bytes simply loops again.
                        if (n < 0) break
                        sink.write(buf, 0, n)
                        written += n
                        // With sizeBytes = 1,000,000, the first 64 KiB chunk (65,536 bytes)
                        // reports about 0.066. A stream longer than declared is clamped at 1f, and
                        // sizeBytes of 0 or less reports nothing, which avoids dividing by zero.
                        if (sizeBytes > 0) onProgress((written.toFloat() / sizeBytes).coerceIn(0f, 1f))
                    }
                }
            }
        }
        // The two text fields come before the file part, which uses the fixed filename "upload"
        // and the caller's MIME type.
        val multipart = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("rights_accepted", rightsAccepted.toString())
            .addFormDataPart("title", title)
            .addFormDataPart("file", "upload", fileBody)
            .build()
        // The server answers with the created job, which is decoded as Job.
        val resp = execute(Request.Builder().url(url("jobs")).post(multipart).build())
        json.decodeFromString<Job>(resp)
    }

    // --- subscription / billing ---------------------------------------------

    /** Verify a Play purchase token → entitlement. Backend: POST billing/verify. */
    suspend fun verifyPurchase(purchaseToken: String, productId: String): Entitlement =
        withContext(Dispatchers.IO) {
            val body = buildJsonObject {
                put("purchase_token", purchaseToken)
                put("product_id", productId)
            }
            execute(
                Request.Builder()
                    .url(url("billing/verify"))
                    .post(body.toString().toRequestBody(jsonType))
                    .build(),
            ).let { json.decodeFromString<Entitlement>(it) }
        }

    /** Restore purchases from a list of Play purchase tokens. Backend: POST billing/restore. */
    suspend fun restorePurchases(tokens: List<String>): Entitlement = withContext(Dispatchers.IO) {
        val body = buildJsonObject {
            // An empty token list sends an empty JSON array.
            putJsonArray("purchase_tokens") { tokens.forEach { add(JsonPrimitive(it)) } }
        }
        execute(
            Request.Builder()
                .url(url("billing/restore"))
                .post(body.toString().toRequestBody(jsonType))
                .build(),
        ).let { json.decodeFromString<Entitlement>(it) }
    }

    // The function is inline with a reified type so that decodeFromString can resolve the
    // serializer for T at each call site.
    private suspend inline fun <reified T> get(path: String): T = withContext(Dispatchers.IO) {
        json.decodeFromString<T>(execute(Request.Builder().url(url(path)).get().build()))
    }

    /** Executes and de-structures the API error code on non-2xx. */
    internal fun execute(request: Request): String {
        // The body is read to a string before the status is checked, so the error payload is still
        // there for parseError. use closes the response in both cases.
        http.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw parseError(resp, text)
            return text
        }
    }

    // Builds the error from a JSON "detail" field. An object detail such as
    // {"code":"quota","message":"..."} fills both code and message, and a string detail becomes
    // the message. With no JSON, no detail, or an array detail, the message stays "HTTP <status>".
    private fun parseError(r: Response, text: String): ApiException {
        var code: String? = null
        var message = "HTTP ${r.code}"
        try {
            // Text that is not a JSON object throws here and lands in the catch below.
            val el = json.parseToJsonElement(text).jsonObject["detail"]
            when (el) {
                is JsonObject -> {
                    code = el["code"]?.jsonPrimitive?.content
                    message = el["message"]?.jsonPrimitive?.content ?: message
                }
                null -> {}
                else -> message = el.jsonPrimitive.content
            }
        } catch (_: Exception) {
            // keep plain HTTP error
        }
        // code stays null unless detail was an object that carried a "code".
        return ApiException(r.code, code, message)
    }

    // --- interceptor: Bearer + refresh-once + re-device ---------------------

    private object NoAuth

    // It is an inner class so it can reach authStore, http, json and url of the owning client.
    private inner class AuthInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val original = chain.request()
            // Token endpoints go through untouched, so a failing refresh can never trigger another
            // refresh.
            if (original.tag(NoAuth::class.java) != null) return chain.proceed(original)

            // A null token sends the request without an Authorization header.
            val access = authStore.accessTokenBlocking()
            val authed = original.newBuilder()
                .apply { if (access != null) header("Authorization", "Bearer $access") }
                .build()

            val response = chain.proceed(authed)
            if (response.code != 401) return response
            // The 401 response is closed before the retry so that its connection is released.
            response.close()

            // 401 → refresh (or re-device) exactly once; serialized against a refresh race
            val newAccess = synchronized(this@ApiClient) {
                // another thread may already have refreshed in the meantime
                val current = authStore.accessTokenBlocking()
                // Suppose two calls both got a 401 with token A. The first one through the lock
                // stores token B, and the second then sees B ≠ A and reuses it without a server
                // call.
                if (current != null && current != access) current
                else {
                    // The refresh token is tried first. If there is none or refresh fails, the
                    // stored device id is registered again. runCatching turns network or parse
                    // errors there into null.
                    val refreshed = authStore.refreshTokenBlocking()?.let { refreshBlocking(it) }
                        ?: authStore.deviceIdBlocking()?.let { did ->
                            // re-device: new anonymous account
                            runCatching {
                                val body = buildJsonObject {
                                    put("device_id", did); put("platform", "android")
                                }
                                http.newCall(
                                    Request.Builder()
                                        .url(url("auth/device"))
                                        .post(body.toString().toRequestBody(jsonType))
                                        .tag(NoAuth::class.java, NoAuth)
                                        .build(),
                                ).execute().use { rr ->
                                    if (rr.isSuccessful) json.decodeFromString<TokenResponse>(rr.body!!.string()) else null
                                }
                            }.getOrNull()
                        }
                    // The new pair is stored while the lock is still held, so waiting threads find
                    // it through the check above.
                    if (refreshed != null) authStore.saveTokensBlocking(refreshed)
                    // A null result means no token could be obtained, and the original request is
                    // resent without authentication.
                    refreshed?.accessToken
                }
            } ?: return chain.proceed(original) // still no token → resend the original request unauthenticated

            // Only one retry is made. If it also returns 401, that response goes back to the
            // caller, and execute turns it into an ApiException.
            return chain.proceed(
                original.newBuilder().header("Authorization", "Bearer $newAccess").build(),
            )
        }
    }
}
