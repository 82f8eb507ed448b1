package tools.ms365.familyphotos

import android.content.Context
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Talks to the photo server over HTTP. Every sync call carries the signed-in token.
 */
object SyncApi {
    /** The production server. The system property `familyphotos.server` points the app at another one. */
    private const val SERVER = "https://photos.ms365.tools"
    private const val CHUNK = 4 * 1024 * 1024

    fun base(): String = System.getProperty("familyphotos.server") ?: SERVER

    sealed class Res {
        /** Upload answers may hold `duplicate`. */
        class Ok(val json: JSONObject) : Res()
        /** The token was refused. */
        object Auth : Res()
        /** The server refuses this item for good. */
        class Rejected(val code: Int) : Res()
        /** Network error, 5xx, 429 ...: worth another try. */
        object Retry : Res()
    }

    sealed class Hash {
        class Ok(val hex: String) : Hash()
        /** The file is no longer there. */
        object Gone : Hash()
        /** It could not be read this time. */
        object Failed : Hash()
    }

    fun hello(token: String): Res = call("GET", "/api/hello", token)

    /** Answers JSON with the array `have`: those of [hashes] the server already stores. */
    fun have(token: String, hashes: List<String>): Res =
        call("POST", "/api/have", token) { it.write(JSONObject().put("hashes", JSONArray(hashes)).toString().toByteArray()) }

    fun uploadSmall(ctx: Context, token: String, item: SyncItem, album: String): Res {
        val input = open(ctx, item) ?: return Res.Rejected(HttpURLConnection.HTTP_NOT_FOUND)
        return input.use { inp -> call("POST", "/api/upload?" + names(album, item), token) { inp.copyTo(it) } }
    }

    /**
     * Sends the file in chunks through an upload session whose id ChunkResume keeps under the item's
     * key, so an interrupted upload goes on at the offset the server holds. Answers Retry when
     * [keepGoing] turns false between chunks.
     */
    fun uploadChunked(ctx: Context, token: String, item: SyncItem, album: String, keepGoing: () -> Boolean): Res {
        var id = ChunkResume.get(ctx, item.key)
        var offset = 0L
        if (id != null) {
            when (val r = call("GET", "/api/uploads/$id", token)) {
                is Res.Ok -> offset = r.json.optLong("offset")
                // The server no longer knows the session: start again.
                is Res.Rejected -> id = null
                else -> return r
            }
        }
        if (id == null) {
            val r = call("POST", "/api/uploads?" + names(album, item) + "&size=" + item.size, token)
            if (r !is Res.Ok) return r
            id = r.json.optString("id")
            ChunkResume.put(ctx, item.key, id)
        }
        val input = open(ctx, item) ?: return Res.Rejected(HttpURLConnection.HTTP_NOT_FOUND)
        input.use { inp ->
            var left = offset
            while (left > 0) { val n = inp.skip(left); if (n <= 0) return Res.Retry; left -= n }
            val buf = ByteArray(CHUNK)
            while (true) {
                if (!keepGoing()) return Res.Retry
                var n = 0
                while (n < buf.size) { val r = inp.read(buf, n, buf.size - n); if (r < 0) break; n += r }
                if (n == 0) break
                val r = call("PUT", "/api/uploads/$id?offset=$offset", token) { it.write(buf, 0, n) }
                if (r !is Res.Ok) return r
                offset += n
            }
        }
        val done = call("POST", "/api/uploads/$id/done", token)
        if (done is Res.Ok) ChunkResume.clear(ctx, item.key)
        return done
    }

    fun sha256(ctx: Context, item: SyncItem): Hash {
        val input = open(ctx, item) ?: return Hash.Gone
        return try {
            input.use {
                val md = MessageDigest.getInstance("SHA-256")
                val buf = ByteArray(64 * 1024)
                while (true) { val n = it.read(buf); if (n < 0) break; md.update(buf, 0, n) }
                Hash.Ok(md.digest().joinToString("") { b -> "%02x".format(b) })
            }
        } catch (e: IOException) { Hash.Failed }
    }

    /** The newest version of the app: `versionCode`, `versionName` and `url` of its APK. */
    fun latest(): Res = call("GET", "/api/app/latest", null)

    /** Downloads [url] into [to], reporting bytes so far and the length (-1 when unknown). */
    fun download(url: String, to: File, progress: (Long, Long) -> Unit): Boolean = try {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            if (c.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${c.responseCode}")
            val total = c.contentLengthLong
            to.parentFile?.mkdirs()
            c.inputStream.use { inp ->
                to.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    while (true) { val n = inp.read(buf); if (n < 0) break; out.write(buf, 0, n); done += n; progress(done, total) }
                }
            }
            true
        } finally { c.disconnect() }
    } catch (e: IOException) { false }

    private fun open(ctx: Context, item: SyncItem): InputStream? = try {
        ctx.contentResolver.openInputStream(item.uri)
    } catch (e: FileNotFoundException) { null } catch (e: SecurityException) { null }

    private fun names(album: String, item: SyncItem) =
        "album=" + URLEncoder.encode(album, "UTF-8") + "&name=" + URLEncoder.encode(item.name, "UTF-8")

    private fun call(method: String, path: String, token: String?, body: ((OutputStream) -> Unit)? = null): Res = try {
        val c = URL(base() + path).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.connectTimeout = 15_000
            c.readTimeout = 60_000
            if (token != null) c.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                c.doOutput = true
                c.setChunkedStreamingMode(64 * 1024)
                c.outputStream.use(body)
            }
            val code = c.responseCode
            when {
                code == 401 || code == 403 -> Res.Auth
                code == 408 || code == 429 || code >= 500 -> Res.Retry
                code >= 400 -> Res.Rejected(code)
                else -> Res.Ok(JSONObject(c.inputStream.use { String(it.readBytes()) }.ifBlank { "{}" }))
            }
        } finally { c.disconnect() }
    } catch (e: IOException) { Res.Retry } catch (e: JSONException) { Res.Retry }
}
