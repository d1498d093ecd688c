package ru.daldevik.app.update

import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import ru.daldevik.app.BuildConfig
import java.util.concurrent.TimeUnit

/**
 * Self-updater backend.
 *
 * Probes a small latest-version endpoint. If the server's versionCode is higher
 * than this build's, the record is returned so the UI can offer the update.
 *
 * The endpoint returns a tiny JSON ({versionCode, versionName, apk, page, size}).
 */
object Updater {

    private const val TAG = "DiskViewUpdate"

    /** Small JSON endpoint pointing at the latest published APK; -Ddiskview.update=URL points a run elsewhere. */
    val LATEST_URL get() = System.getProperty("diskview.update", BuildConfig.UPDATE_URL) + "?pkg=ru.daldevik.app"

    /**
     * One shared client. The timeouts bound how long the check thread can hang: 10 s to connect
     * and 15 s per read.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Latest published release, as advertised by the endpoint.
     *
     * @param apkUrl direct APK download URL (falls back to `page` if `apk` is
     *               blank).
     */
    data class Latest(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val size: Long,
    )

    /**
     * Fetch the latest-version record and return it if it's newer than this
     * build (versionCode 23), otherwise null. Network/parse failures return null.
     */
    fun fetchNewer(): Latest? {
        return try {
            val req = Request.Builder()
                .url(LATEST_URL)
                .header("User-Agent", "DiskViewApp/Android")
                .build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.w(TAG, "latest HTTP ${resp.code}")
                    // A non-2xx reply gives null, the same result as "up to date", so a forced
                    // check then reports the app as current.
                    return null
                }
                val body = resp.body?.string() ?: return null
                // getInt throws on a missing or non-numeric versionCode; the catch below turns
                // that into null.
                val json = JSONObject(body)
                val latest = Latest(
                    versionCode = json.getInt("versionCode"),
                    versionName = json.optString("versionName", ""),
                    apkUrl = json.optString("apk").ifBlank { json.optString("page") },
                    size = json.optLong("size", 0L),
                )
                // With neither apk nor page present there is nothing to download, so no offer is
                // made.
                if (latest.apkUrl.isBlank()) return null
                // This build's versionCode comes from BuildConfig, not from the installed package,
                // so it has to match the release.
                if (latest.versionCode > BuildConfig.VERSION_CODE) latest else null
            }
        } catch (e: Exception) {
            // Offline / DNS / TLS / parse errors — just log, no update offered.
            Log.w(TAG, "update check failed: $e")
            null
        }
    }
}
