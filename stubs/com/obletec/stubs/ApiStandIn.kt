/*
 * Stand-in for the app's backend API (everything ApiClient calls): a small in-memory HTTP server
 * on 127.0.0.1, written from ApiClient's calls and the app's data models. It keeps device
 * accounts, tokens, uploaded files and jobs in memory and forgets them when stopped.
 *
 * It does no transcription: an upload becomes a job that moves one stage on at each poll, and its
 * tutorial is plain (standard tuning, a few open chords across the song with their notes, one
 * strum section); only the length is read from the file (WAV headers). It is a billing stand-in
 * too: billing/verify refuses a purchase with an error and billing/restore answers unpaid unless
 * [purchaseVerifier], which refuses every purchase, is replaced by test code.
 */
package com.obletec.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class ApiStandIn(port: Int = 0) {
    companion object {
        const val FREE_QUOTA = 3
        const val FREE_SECONDS = 60
        /** What the free plan gets; the rest of [PRO_FEATURES] is the paywall's Pro column. */
        val FREE_FEATURES = listOf("chords", "ab_loop", "tuning_detection")
        val PRO_FEATURES = FREE_FEATURES + listOf("full_tab", "rhythm_patterns", "picking_fingers", "guitar_stem", "export")

        /** The stages ProcessingScreen lists, in its order. */
        val STAGES = listOf("downloading", "decoding", "analysing", "separating", "transcribing", "tempo",
            "tuning", "fingering", "style", "chords", "finishing")

        @JvmStatic
        fun main(args: Array<String>) {
            val s = ApiStandIn(args.firstOrNull()?.toInt() ?: 8787).start()
            println("API stand-in on ${s.baseUrl}")
        }
    }

    class Account(val userId: String, val deviceId: String, val createdAt: String) {
        @Volatile var plan = "free"
        @Volatile var used = 0
    }

    class Upload(val bytes: ByteArray, val contentType: String)

    class JobRecord(val id: String, val userId: String, val title: String, val seq: Long, val createdAt: String, val upload: Upload) {
        @Volatile var status = "queued"
        @Volatile var stage: String? = null
        @Volatile var progress = 0
        @Volatile var error: String? = null
        @Volatile var updatedAt = createdAt
        @Volatile var seconds: Double? = null
        @Volatile var planId = "free"
    }

    /** Decides whether a Play purchase token is paid; a stand-in for Google's check, so it refuses. */
    @Volatile var purchaseVerifier: (token: String, productId: String) -> Boolean = { _, _ -> false }

    /** The tuning that every finished song is found in: a preset id and the reference offset in cents. */
    @Volatile var detectedTuning = "standard" to 0.0

    val accounts = ConcurrentHashMap<String, Account>()
    private val byDevice = ConcurrentHashMap<String, String>()
    private val access = ConcurrentHashMap<String, String>()
    private val refresh = ConcurrentHashMap<String, String>()
    private val jobs = ConcurrentHashMap<String, JobRecord>()
    private val seq = AtomicLong()
    private val json = Json { encodeDefaults = true }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val baseUrl get() = "http://127.0.0.1:${server.address.port}/"

    fun start(): ApiStandIn {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { ex -> runCatching { handle(ex) }.onFailure { reply(ex, 500, detail(it.toString())) }; ex.close() }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private class Http(val status: Int, val body: JsonElement) : Exception()

    private fun detail(message: String) = buildJsonObject { put("detail", message) }
    private fun coded(code: String, message: String) = buildJsonObject {
        put("detail", buildJsonObject { put("code", code); put("message", message) })
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trim('/')
        val method = ex.requestMethod
        try {
            when {
                method == "POST" && path == "auth/device" -> reply(ex, 200, device(body(ex)))
                method == "POST" && path == "auth/refresh" -> reply(ex, 200, refreshTokens(body(ex)))
                else -> {
                    val account = authorize(ex)
                    val parts = path.split('/')
                    when {
                        path == "me" && method == "GET" -> reply(ex, 200, me(account))
                        path == "me" && method == "DELETE" -> { deleteAccount(account); reply(ex, 200, buildJsonObject { put("deleted", true) }) }
                        path == "me/entitlement" && method == "GET" -> reply(ex, 200, entitlement(account))
                        path == "jobs" && method == "GET" -> reply(ex, 200, buildJsonObject {
                            put("jobs", JsonArray(jobs.values.filter { it.userId == account.userId }.sortedByDescending { it.seq }.map { jobJson(it) }))
                        })
                        path == "jobs" && method == "POST" -> reply(ex, 200, jobJson(createJob(ex, account)))
                        parts[0] == "jobs" && parts.size >= 2 -> {
                            val job = jobs[parts[1]]?.takeIf { it.userId == account.userId } ?: throw Http(404, coded("not_found", "No such job."))
                            when {
                                parts.size == 2 && method == "GET" -> { advance(job); reply(ex, 200, jobJson(job)) }
                                parts.size == 2 && method == "DELETE" -> { jobs.remove(job.id); reply(ex, 200, buildJsonObject { put("deleted", true) }) }
                                parts.size == 3 && parts[2] == "result" -> {
                                    if (job.status != "done") throw Http(409, coded("not_ready", "The tutorial is not ready yet."))
                                    reply(ex, 200, result(job, account))
                                }
                                parts.size == 3 && (parts[2] == "audio" || parts[2] == "stem") -> audio(ex, job.upload)
                                else -> throw Http(404, detail("Not found"))
                            }
                        }
                        path == "billing/verify" && method == "POST" -> {
                            val b = body(ex)
                            if (!purchaseVerifier(b.str("purchase_token"), b.str("product_id"))) {
                                throw Http(402, coded("purchase_invalid", "Google Play could not verify this purchase."))
                            }
                            account.plan = "pro"
                            reply(ex, 200, entitlement(account))
                        }
                        path == "billing/restore" && method == "POST" -> {
                            val tokens = (body(ex)["purchase_tokens"] as? JsonArray).orEmpty().map { it.jsonPrimitive.content }
                            if (tokens.any { purchaseVerifier(it, "") }) account.plan = "pro"
                            reply(ex, 200, entitlement(account))
                        }
                        else -> throw Http(404, detail("Not found"))
                    }
                }
            }
        } catch (e: Http) {
            reply(ex, e.status, e.body)
        }
    }

    private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.content ?: throw Http(422, detail("$key is required"))

    private fun body(ex: HttpExchange): JsonObject =
        runCatching { json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject }
            .getOrElse { throw Http(422, detail("A JSON object is required.")) }

    private fun reply(ex: HttpExchange, status: Int, body: JsonElement) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun tokens(account: Account, created: Boolean): JsonObject {
        val a = UUID.randomUUID().toString(); val r = UUID.randomUUID().toString()
        access[a] = account.userId; refresh[r] = account.userId
        return buildJsonObject {
            put("access_token", a); put("refresh_token", r); put("user_id", account.userId); put("created", created)
        }
    }

    private fun device(b: JsonObject): JsonObject {
        val deviceId = b.str("device_id")
        byDevice[deviceId]?.let { accounts[it] }?.let { return tokens(it, created = false) }
        val account = Account(UUID.randomUUID().toString(), deviceId, Instant.now().toString())
        accounts[account.userId] = account
        byDevice[deviceId] = account.userId
        return tokens(account, created = true)
    }

    private fun refreshTokens(b: JsonObject): JsonObject {
        val userId = refresh.remove(b.str("refresh_token")) ?: throw Http(401, detail("Unknown refresh token."))
        val account = accounts[userId] ?: throw Http(401, detail("Unknown refresh token."))
        return tokens(account, created = false)
    }

    private fun authorize(ex: HttpExchange): Account {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        return token?.let { access[it] }?.let { accounts[it] } ?: throw Http(401, detail("Not authenticated."))
    }

    fun entitlement(account: Account): JsonObject {
        val pro = account.plan == "pro"
        return buildJsonObject {
            put("plan_id", account.plan)
            put("features", JsonArray((if (pro) PRO_FEATURES else FREE_FEATURES).map { JsonPrimitive(it) }))
            put("monthly_song_quota", if (pro) 100 else FREE_QUOTA)
            put("max_song_seconds", if (pro) JsonNull else JsonPrimitive(FREE_SECONDS))
            put("songs_used_this_month", account.used)
            put("quota_resets_at", LocalDate.now(ZoneOffset.UTC).withDayOfMonth(1).plusMonths(1).atStartOfDay().toInstant(ZoneOffset.UTC).toString())
            put("tester", false)
            put("billing_enabled", true)
            put("source", if (pro) "play" else "default")
            put("status", "active")
        }
    }

    private fun me(account: Account) = buildJsonObject {
        put("user_id", account.userId)
        put("auth_provider", "device")
        put("created_at", account.createdAt)
        put("entitlement", entitlement(account))
    }

    private fun deleteAccount(account: Account) {
        // A Play subscription is not cancelled by deleting the account, so the server asks for that first.
        if (account.plan == "pro") {
            throw Http(409, coded("subscription_active", "Cancel your subscription in Google Play before deleting your account."))
        }
        accounts.remove(account.userId)
        byDevice.remove(account.deviceId)
        access.values.removeAll { it == account.userId }
        refresh.values.removeAll { it == account.userId }
        jobs.values.removeAll { it.userId == account.userId }
    }

    private fun createJob(ex: HttpExchange, account: Account): JobRecord {
        val boundary = ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
            ?.takeIf { it.isNotEmpty() } ?: throw Http(422, detail("A multipart form is required."))
        val parts = multipart(ex.requestBody.readBytes(), boundary)
        if (parts["rights_accepted"]?.bytes?.decodeToString() != "true") {
            throw Http(400, coded("rights_required", "Confirm that you own this audio or may use it."))
        }
        val file = parts["file"] ?: throw Http(422, detail("file is required"))
        if (account.plan != "pro" && account.used >= FREE_QUOTA) {
            throw Http(402, coded("quota_hit", "You have used your $FREE_QUOTA free songs this month."))
        }
        account.used++
        val now = Instant.now().toString()
        val title = parts["title"]?.bytes?.decodeToString() ?: "Untitled"
        val job = JobRecord(UUID.randomUUID().toString(), account.userId, title, seq.incrementAndGet(), now, file)
        job.planId = account.plan
        jobs[job.id] = job
        return job
    }

    /** Splits a multipart/form-data body into its parts by name. */
    private fun multipart(body: ByteArray, boundary: String): Map<String, Upload> {
        val text = String(body, Charsets.ISO_8859_1)  // one char per byte, so offsets are byte offsets
        val out = HashMap<String, Upload>()
        for (chunk in text.split("--$boundary").drop(1)) {
            if (chunk.startsWith("--")) break
            val headerEnd = chunk.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: continue
            val headers = chunk.substring(0, headerEnd)
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: continue
            val type = Regex("Content-Type:\\s*(\\S+)", RegexOption.IGNORE_CASE).find(headers)?.groupValues?.get(1) ?: "text/plain"
            val content = chunk.substring(headerEnd + 4).removeSuffix("\r\n")
            out[name] = Upload(content.toByteArray(Charsets.ISO_8859_1), type)
        }
        return out
    }

    /** Moves the job one stage on; the decoding stage fails for a file that is not audio. */
    private fun advance(job: JobRecord) {
        if (job.status == "done" || job.status == "failed") return
        val next = if (job.status == "queued") 0 else STAGES.indexOf(job.stage) + 1
        job.updatedAt = Instant.now().toString()
        if (next >= STAGES.size) {
            job.status = "done"; job.stage = null; job.progress = 100
            return
        }
        job.status = "running"; job.stage = STAGES[next]
        job.progress = next * 100 / STAGES.size
        if (job.stage == "decoding") {
            val seconds = audioSeconds(job.upload.bytes)
            if (seconds == null) {
                job.status = "failed"
                job.error = "The file could not be decoded as audio."
            } else {
                job.seconds = seconds
            }
        }
    }

    /** Length of WAV audio from its header, or a nominal minute for other audio; null when not audio. */
    private fun audioSeconds(b: ByteArray): Double? {
        fun at(i: Int, s: String) = b.size >= i + s.length && String(b, i, s.length, Charsets.ISO_8859_1) == s
        if (at(0, "RIFF") && at(8, "WAVE")) {
            val buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
            var i = 12
            var byteRate = 0
            while (i + 8 <= b.size) {
                val size = buf.getInt(i + 4)
                if (at(i, "fmt ")) byteRate = buf.getInt(i + 16)
                if (at(i, "data") && byteRate > 0) return minOf(size, b.size - i - 8).toDouble() / byteRate
                i += 8 + size + (size and 1)
            }
            return null
        }
        val frameSync = b.size > 1 && (b[0].toInt() and 0xFF) == 0xFF && (b[1].toInt() and 0xE0) == 0xE0
        return if (at(0, "ID3") || at(0, "OggS") || at(0, "fLaC") || at(4, "ftyp") || frameSync) 60.0 else null
    }

    private fun jobJson(job: JobRecord) = buildJsonObject {
        put("id", job.id)
        put("title", job.title)
        put("status", job.status)
        put("stage", job.stage)
        put("progress", job.progress)
        put("error", job.error)
        val seconds = job.seconds
        put("original_seconds", seconds)
        val processed = seconds?.let { if (job.planId == "pro") it else minOf(it, FREE_SECONDS.toDouble()) }
        put("processed_seconds", processed)
        put("truncated", seconds != null && processed != null && processed < seconds)
        put("plan_id", job.planId)
        put("has_stem", job.status == "done")
        put("audio_available", true)
        put("created_at", job.createdAt)
        put("updated_at", job.updatedAt)
        if (job.status == "done") put("summary", buildJsonObject {
            put("tempo_bpm", 120.0); put("style", "strum"); put("tuning_preset_id", detectedTuning.first); put("capo", 0); put("confidence", 0.8)
        })
    }

    /** Open-chord voicings in standard tuning: (string, fret), string 1 being the high E. */
    private val voicings = listOf(
        "G" to listOf(6 to 3, 5 to 2, 4 to 0, 3 to 0, 2 to 0, 1 to 3),
        "C" to listOf(5 to 3, 4 to 2, 3 to 0, 2 to 1, 1 to 0),
        "D" to listOf(4 to 0, 3 to 2, 2 to 3, 1 to 2),
        "Em" to listOf(6 to 0, 5 to 2, 4 to 2, 3 to 0, 2 to 0, 1 to 0),
    )
    private val standard = listOf(40, 45, 50, 55, 59, 64)

    private fun result(job: JobRecord, account: Account): JsonObject {
        val seconds = job.seconds ?: 0.0
        val length = if (job.planId == "pro") seconds else minOf(seconds, FREE_SECONDS.toDouble())
        val span = length / voicings.size
        val pro = account.plan == "pro"
        return buildJsonObject {
            put("schema_version", 1)
            put("tempo_bpm", 120.0)
            put("time_signature", "4/4")
            put("solo_guitar", true)
            put("tuning", buildJsonObject {
                put("preset_id", detectedTuning.first)
                put("strings", JsonArray(standard.map { JsonPrimitive(it) }))
                put("reference_offset_cents", detectedTuning.second); put("capo", 0); put("confidence", 0.9)
            })
            put("chords", buildJsonArray {
                voicings.forEachIndexed { i, (name, _) ->
                    add(buildJsonObject { put("name", name); put("start", i * span); put("end", (i + 1) * span); put("confidence", 0.9) })
                }
            })
            put("notes", buildJsonArray {
                voicings.forEachIndexed { i, (_, shape) ->
                    shape.forEach { (string, fret) ->
                        add(buildJsonObject {
                            put("pitch", standard[6 - string] + fret)
                            put("start", i * span); put("end", (i + 1) * span)
                            put("string", string); put("fret", fret)
                            put("finger", when (string) { 1 -> "a"; 2 -> "m"; 3 -> "i"; else -> "p" })
                            put("confidence", 0.8)
                        })
                    }
                }
            })
            put("rhythm_sections", buildJsonArray {
                add(buildJsonObject {
                    put("start", 0.0); put("end", length); put("style", "strum")
                    put("strum_pattern", buildJsonArray {
                        listOf(1.0 to "down", 2.0 to "down", 2.5 to "up", 3.5 to "up", 4.0 to "down").forEach { (beat, dir) ->
                            add(buildJsonObject { put("beat", beat); put("direction", dir) })
                        }
                    })
                    put("confidence", 0.8)
                })
            })
            put("duration_seconds", seconds)
            put("confidence", 0.8)
            put("locked_features", JsonArray(if (pro) emptyList() else (PRO_FEATURES - FREE_FEATURES.toSet()).map { JsonPrimitive(it) }))
        }
    }

    /** Serves uploaded bytes, honouring "Range: bytes=N-" as media players ask. */
    private fun audio(ex: HttpExchange, upload: Upload) {
        val body = upload.bytes
        val from = ex.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-").find(it)?.groupValues?.get(1)?.toInt() } ?: 0
        ex.responseHeaders.add("Content-Type", upload.contentType)
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        if (from > 0) ex.responseHeaders.add("Content-Range", "bytes $from-${body.size - 1}/${body.size}")
        ex.sendResponseHeaders(if (from > 0) 206 else 200, (body.size - from).toLong())
        ex.responseBody.write(body, from, body.size - from)
    }
}
