package ru.daldevik.app.net

import android.os.Build
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Клиент сервера ссылок с докачкой файлов. */
class ShareApi(base: String = "https://links.example", var installId: String = "", var token: String = "") {
    /**
     * The constructor argument is checked and normalised once by checkBase, so an unsupported
     * address throws ShareError when the object is created. Trailing slashes are removed, so every
     * request URL is this value followed by a path that starts with "/".
     */
    val base: String = checkBase(base)

    /**
     * builder sends the install headers only while this is true, and that needs both installId and
     * token to be non-blank.
     */
    val registered: Boolean get() = installId.isNotBlank() && token.isNotBlank()

    /**
     * Registration takes two calls. First a challenge and a bit count are fetched, and solvePow
     * searches for a matching nonce. Then both are posted, and installId and token are taken from
     * the reply. If the reply leaves either one blank, registered stays false and ShareError is
     * thrown.
     */
    fun register(): Pair<String, String> {
        val pow = call("/api/v1/pow")
        val challenge = pow.optString("challenge")
        val nonce = solvePow(challenge, pow.optInt("bits"))
        val reg = call("/api/v1/installs", "POST",
            JSONObject().put("challenge", challenge).put("pow", nonce).put("platform", "android").put("app_version", "1.0.23"))
        installId = reg.optString("install_id"); token = reg.optString("token")
        if (!registered) throw ShareError("Сервер не выдал ключ приложения.")
        return installId to token
    }

    /**
     * Returns true only when this call has just registered. It returns false when a key was
     * already held, and nothing is requested then.
     */
    fun ensureRegistered(): Boolean { if (registered) return false; register(); return true }

    fun limits() = call("/api/v1/limits")
    fun me() = call("/api/v1/me")
    /** Шаг 1 входа: сервер шлёт код на почту. */
    fun login(email: String, deviceName: String = ""): String =
        call("/api/v1/login", "POST", JSONObject().put("email", email).put("device_name", deviceName.ifBlank { deviceTitle() }))
            .optString("message").ifBlank { "Код отправлен, проверьте почту." }

    /** Шаг 2: проверка кода. Возвращает известные устройства с числом их альбомов. */
    fun verify(email: String, code: String): List<KnownDevice> {
        // A reply without a "devices" array gives an empty list. Entries that are not objects or
        // have a blank install_id are dropped. A blank name becomes "Устройство", and a missing
        // album count becomes 0.
        val devices = call("/api/v1/login/verify", "POST",
            JSONObject().put("email", email).put("code", code)).optJSONArray("devices") ?: JSONArray()
        return (0 until devices.length()).mapNotNull { index ->
            val item = devices.optJSONObject(index) ?: return@mapNotNull null
            KnownDevice(item.optString("install_id"), item.optString("name").ifBlank { "Устройство" }, item.optInt("albums"))
        }.filter { it.installId.isNotBlank() }
    }

    /**
     * Returns the server's "moved" count, or 0 when the reply has none.
     */
    fun adopt(installIds: List<String>): Int =
        call("/api/v1/login/adopt", "POST", JSONObject().put("install_ids", JSONArray(installIds))).optInt("moved")

    fun logout() { call("/api/v1/logout", "POST", JSONObject()) }

    fun createAlbum(items: List<ShareItem>, title: String = "", quality: String = "shrink",
        source: String = SOURCE_SELECTION, favKey: String = ""): JSONObject {
        // fav_key is added only for SOURCE_FAV with a non-blank key. For any other source the key
        // is left out even if given.
        val payload = JSONObject().put("title", title).put("ttl_days", TTL_DAYS)
            .put("quality", quality).put("source", source).put("files", manifest(items))
        if (source == SOURCE_FAV && favKey.isNotBlank()) payload.put("fav_key", favKey)
        return call("/api/v1/albums", "POST", payload)
    }
    fun syncAlbum(code: String, adminKey: String, items: List<ShareItem>) =
        call("/api/v1/albums/$code/sync", "POST", JSONObject().put("admin_key", adminKey).put("files", manifest(items)))
    fun complete(code: String) = call("/api/v1/albums/$code/complete", "POST", JSONObject())
    fun revoke(code: String, adminKey: String) { call("/api/v1/albums/$code/revoke", "POST", JSONObject().put("admin_key", adminKey)) }
    fun albums(): JSONArray = call("/api/v1/albums").optJSONArray("albums") ?: JSONArray()
    fun albumFiles(code: String): JSONArray = call("/api/v1/albums/$code/files").optJSONArray("files") ?: JSONArray()

    /**
     * Sends a HEAD request and reads the accepted byte count from the X-Received header. A missing
     * or non-numeric header counts as 0. Network errors are not wrapped here, so uploadFile can
     * catch them as IOException.
     */
    fun received(code: String, fileId: Long): Long {
        val request = builder("$base/api/v1/albums/$code/files/$fileId").head().build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw failure(response.code, response.body?.string())
            return response.header("X-Received")?.toLongOrNull() ?: 0
        }
    }

    /**
     * The upload position always comes from the server. Each put returns the server's received
     * count, and the loop moves on from that value instead of adding the chunk length. For
     * example, a 20 MiB file at offset 0 is sent as chunks starting at 0, 8 MiB and 16 MiB, and
     * the last chunk is 4 MiB.
     */
    fun uploadFile(code: String, fileId: Long, file: File, size: Long, offset: Long = 0,
        onChunk: (Long) -> Unit = {}, isCancelled: () -> Boolean = { false }) {
        var position = offset; var failures = 0
        while (position < size) {
            if (isCancelled()) throw ShareError(CANCELLED)
            val chunk = readAt(file, position, CHUNK)
            // readAt returns an empty array only when position is at or past the file's current
            // length. That means the file is now shorter than the size declared to the server.
            if (chunk.isEmpty()) throw ShareError("Файл «${file.name}» изменился во время отправки.")
            val start = position
            try {
                position = put(code, fileId, position, chunk, size)
            } catch (error: ShareError) {
                // Server-side refusals, such as a 409 that is not an offset mismatch, end the
                // upload at once without retries.
                throw error
            } catch (error: Exception) {
                // Сбой связи: узнаём у сервера, сколько уже принято, и пробуем снова.
                if (++failures > RETRIES) throw ShareError("Связь с сервером потеряна: ${error.message}")
                // After a network failure, the server's count becomes the new position. The
                // failure counter resets only after a chunk gets a reply, so RETRIES limits
                // consecutive failures.
                // If the count can't be had either, the same position is tried again.
                position = try { received(code, fileId) } catch (_: IOException) { position }; continue
            }
            // The progress step is the gain in the server's count. It can be larger or smaller
            // than the chunk, and onChunk is skipped when the count did not move forward.
            val sent = position - start
            if (sent > 0) onChunk(sent)
            failures = 0
        }
    }

    /**
     * Content-Range uses an inclusive end byte. For offset 0 with an 8388608-byte chunk of a
     * 20971520-byte file, the header reads "bytes 0-8388607/20971520". The returned value is the
     * server's "received" field, or 0 when that field is missing.
     */
    private fun put(code: String, fileId: Long, offset: Long, chunk: ByteArray, size: Long): Long {
        val request = builder("$base/api/v1/albums/$code/files/$fileId")
            .put(chunk.toRequestBody(OCTET))
            .header("Content-Range", "bytes $offset-${offset + chunk.size - 1}/$size").build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // 409 с ошибкой "offset": сервер ждёт другую позицию, продолжаем с неё.
            if (response.code == 409) {
                val json = parse(text)
                if (json.optString("error") == "offset") return json.optLong("received")
                throw failure(response.code, text)
            }
            if (!response.isSuccessful) throw failure(response.code, text)
            return parse(text).optLong("received")
        }
    }

    /**
     * Only the User-Agent is sent before registration. After it, every request also carries
     * X-Install and X-Token.
     */
    private fun builder(url: String): Request.Builder {
        val request = Request.Builder().url(url).header("User-Agent", USER_AGENT)
        if (registered) request.header("X-Install", installId).header("X-Token", token)
        return request
    }

    /**
     * A payload makes the request a POST unless method is "GET", and get() then replaces it.
     * Without a payload, the request keeps the builder's default GET. Transport exceptions become
     * ShareError with the cause's message. Error statuses go through failure, and a successful
     * body goes through parse.
     */
    private fun call(path: String, method: String = "GET", payload: JSONObject? = null): JSONObject {
        val builder = builder("$base$path")
        payload?.let { builder.post(it.toString().toRequestBody(JSON)) }
        if (method == "GET") builder.get()
        val response = try { client.newCall(builder.build()).execute() } catch (error: Exception) {
            throw ShareError("Сервер ссылок недоступен: ${error.message}")
        }
        response.use {
            val text = it.body?.string().orEmpty()
            if (!it.isSuccessful) throw failure(it.code, text)
            return parse(text)
        }
    }

    /**
     * A missing shotTs is written as JSONObject.NULL, so the key is sent with an explicit null
     * rather than being left out.
     */
    private fun manifest(items: List<ShareItem>) = JSONArray().also { array -> items.forEach { item ->
        array.put(JSONObject().put("sha1", item.sha1).put("name", item.title).put("size", item.size)
            .put("kind", item.kind).put("width", item.width).put("height", item.height).put("shot_ts", item.shotTs ?: JSONObject.NULL))
    } }

    /**
     * An empty or blank body gives an empty object, so callers' opt lookups return their defaults.
     * A body that is not JSON becomes ShareError.
     */
    private fun parse(text: String): JSONObject = try { if (text.isBlank()) JSONObject() else JSONObject(text) }
    catch (_: Exception) { throw ShareError("Непонятный ответ сервера.") }

    /**
     * Errors are picked in this order. An "error" of need_login gives NeedLogin. After that comes
     * any server "message", then a fixed text for 401 and 403, then a generic text with the code.
     * A body that is not JSON counts as empty, so a 500 with an HTML page yields "Сервер ответил
     * 500.".
     */
    private fun failure(code: Int, text: String?): ShareError {
        val body = try { if (text.isNullOrBlank()) JSONObject() else JSONObject(text) } catch (_: Exception) { JSONObject() }
        val message = body.optString("message")
        if (body.optString("error") == "need_login")
            return NeedLogin(message.ifBlank { "Нужен вход по почте" })
        if (message.isNotBlank()) return ShareError(message)
        return when (code) { 401, 403 -> ShareError("Сервер не принял ключ приложения."); else -> ShareError("Сервер ответил $code.") }
    }

    /**
     * The file is reopened for each chunk. The read length is the smaller of max and the bytes
     * left. For a 20 MiB file at offset 16 MiB that is 4 MiB. readFully throws EOFException if the
     * file shrinks between the length check and the read.
     */
    private fun readAt(file: File, offset: Long, max: Int): ByteArray = RandomAccessFile(file, "r").use { raf ->
        raf.seek(offset); val size = minOf(max.toLong(), file.length() - offset).toInt()
        if (size <= 0) ByteArray(0) else ByteArray(size).also { raf.readFully(it) }
    }

    companion object {
        const val SOURCE_SELECTION = "selection"
        const val SOURCE_FAV = "fav"
        const val TTL_DAYS = 7
        /**
         * 8388608 bytes per PUT.
         */
        const val CHUNK = 1024 * 1024 * 8
        const val CANCELLED = "отменено"
        /**
         * Counts consecutive network failures, so the fourth one in a row ends the upload.
         */
        private const val RETRIES = 3
        private const val USER_AGENT = "DiskView/1.0.23 (android)"
        private val JSON = "application/json; charset=utf-8".toMediaType()
        private val OCTET = "application/octet-stream".toMediaType()
        /**
         * One client is shared by all ShareApi instances and is built on first use.
         */
        val client by lazy { OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS).writeTimeout(300, TimeUnit.SECONDS).retryOnConnectionFailure(true).build() }

        fun checkBase(value: String): String {
            val trimmed = value.trimEnd('/')
            val local = trimmed.startsWith("http://127.0.0.1") || trimmed.startsWith("http://10.0.2.2") || trimmed.startsWith("http://localhost")
            if (!trimmed.startsWith("https://") && !local) throw ShareError("Адрес сервиса должен начинаться с https://")
            return trimmed
        }

        /**
         * The maker is left out when the model already begins with it, ignoring case, or when the
         * maker is blank. For example, "Google" and "Pixel 7" give "Google Pixel 7". A blank
         * result becomes "Телефон", and the name is cut to 60 characters.
         */
        fun deviceTitle(): String {
            val maker = Build.MANUFACTURER.orEmpty().trim()
            val model = Build.MODEL.orEmpty().trim()
            return (if (model.startsWith(maker, ignoreCase = true) || maker.isBlank()) model else "$maker $model")
                .ifBlank { "Телефон" }.take(60)
        }

        /** Подбирает шестнадцатеричный nonce, при котором SHA-256(challenge + nonce) начинается с bits нулевых бит. */
        fun solvePow(challenge: String, bits: Int, limit: Int = 64 * 1024 * 1024): String {
            val full = bits / 8
            val rest = bits % 8
            val digest = MessageDigest.getInstance("SHA-256")
            val base = challenge.toByteArray(Charsets.UTF_8)
            for (nonce in 0 until limit) {
                val value = nonce.toString(16)
                digest.reset(); digest.update(base); digest.update(value.toByteArray(Charsets.US_ASCII))
                val out = digest.digest()
                var ok = true
                for (i in 0 until full) if (out[i].toInt() != 0) { ok = false; break }
                if (ok && (rest == 0 || (out[full].toInt() and 0xff) shr (8 - rest) == 0)) return value
            }
            throw ShareError("Не удалось подготовить отправку.")
        }
    }
}
