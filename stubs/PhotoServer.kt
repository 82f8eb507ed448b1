/*
 * Keeps tokens only in memory, and indexes every stored file by SHA-256 when it starts, skipping
 * .uploads. Requests other than the pages, sign-in and the app-version routes need a known bearer
 * token or get 401. A chunk is appended only when its offset equals the .part file's length;
 * otherwise the answer is 409 with that length. Done moves the part into the store, and a
 * different file whose name is already taken gets the first 8 hex digits of its hash as a prefix.
 */
package tools.ms365.familyphotos.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the photo server and its web app, which are not part of this project: a small HTTP
 * server on 127.0.0.1 doing the real work of what SyncApi calls. A sign-in call issues tokens, and
 * only those are let in; `have` answers by the SHA-256 of what it stores; uploads are stored under
 * <store>/<album>/<name>, with a duplicate answer when the hash is already stored; chunked upload
 * sessions live on disk under <store>/.uploads, so they survive an interruption; the newest version
 * and its APK come from its command line; `/` and `/sync` are plain pages.
 *
 * Alone: PhotoServer <store folder> [port] [versionCode versionName apk]
 */
class PhotoServer(
    private val store: File,
    port: Int = 0,
    private val latestCode: Int = 0,
    private val latestName: String = "",
    private val apk: File? = null,
) : AutoCloseable {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val tokens = ConcurrentHashMap<String, String>()
    /** SHA-256 hex of each stored file. */
    private val stored = ConcurrentHashMap<String, File>()
    private val sessions = File(store, ".uploads")

    /** Every request as "METHOD path", in order. */
    val log: MutableList<String> = Collections.synchronizedList(ArrayList())

    /** Called with a session's offset before each chunk of it is written. */
    @Volatile var onChunk: ((Long) -> Unit)? = null

    /** A request ("METHOD path") at which every sign-in expires; -Dserver.sessionsEndAt in a start. */
    @Volatile var sessionsEndAt: String? = System.getProperty("server.sessionsEndAt")

    val base: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        sessions.mkdirs()
        store.walkTopDown().onEnter { it != sessions }.filter { it.isFile }.forEach { stored[sha256(it)] = it }
        http.createContext("/") { ex ->
            try { handle(ex) } catch (e: Exception) { runCatching { reply(ex, 500, JSONObject().put("error", e.toString())) } }
            ex.close()
        }
        http.executor = Executors.newCachedThreadPool()
        http.start()
    }

    /** What it stores, as album/name. */
    fun files(): List<String> = stored.values.map { it.relativeTo(store).path }.sorted()

    override fun close() = http.stop(0)

    /** Signs in as the web page does, and gives the token issued. */
    fun signIn(name: String): String {
        val c = URL("$base/api/signin").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(JSONObject().put("name", name).toString().toByteArray()) }
        return JSONObject(c.inputStream.use { String(it.readBytes()) }).getString("token")
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val m = ex.requestMethod
        log.add("$m $path")
        if ("$m $path" == sessionsEndAt) tokens.clear()
        when {
            path == "/" -> page(ex, "<h1>Ảnh gia đình</h1><a href=\"/sync\">Đồng bộ 1 chạm</a>")
            path == "/sync" -> page(ex, "<h1>Đồng bộ</h1><script>window.FamilyPhotos && FamilyPhotos.setSyncPage(true)</script>")
            m == "POST" && path == "/api/signin" -> {
                val token = UUID.randomUUID().toString()
                tokens[token] = JSONObject(String(ex.requestBody.readBytes())).getString("name")
                reply(ex, 200, JSONObject().put("token", token))
            }
            path == "/api/app/latest" -> reply(ex, 200, JSONObject().put("versionCode", latestCode)
                .put("versionName", latestName).put("url", if (apk != null) "$base/app.apk" else ""))
            path == "/app.apk" && apk != null -> {
                ex.sendResponseHeaders(200, apk.length())
                ex.responseBody.use { out -> apk.inputStream().use { it.copyTo(out) } }
            }
            tokens[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")] == null -> reply(ex, 401, JSONObject())
            else -> api(ex, m, path, params(ex.requestURI.rawQuery))
        }
    }

    private fun api(ex: HttpExchange, m: String, path: String, q: Map<String, String>) {
        val seg = path.removePrefix("/api/").split("/")
        when {
            m == "GET" && path == "/api/hello" -> reply(ex, 200, JSONObject().put("ok", true))
            m == "POST" && path == "/api/have" -> {
                val asked = JSONObject(String(ex.requestBody.readBytes())).getJSONArray("hashes")
                val have = JSONArray()
                for (i in 0 until asked.length()) if (stored.containsKey(asked.getString(i))) have.put(asked.getString(i))
                reply(ex, 200, JSONObject().put("have", have))
            }
            m == "POST" && path == "/api/upload" -> {
                val tmp = File.createTempFile("upload", ".part", sessions)
                tmp.outputStream().use { ex.requestBody.copyTo(it) }
                keep(ex, tmp, q["album"].orEmpty(), q["name"].orEmpty())
            }
            m == "POST" && path == "/api/uploads" -> {
                val id = UUID.randomUUID().toString()
                File(sessions, "$id.json").writeText(JSONObject().put("album", q["album"]).put("name", q["name"]).toString())
                File(sessions, "$id.part").createNewFile()
                reply(ex, 200, JSONObject().put("id", id))
            }
            seg[0] == "uploads" && seg.size >= 2 && seg[1].matches(Regex("[0-9a-f-]+")) && File(sessions, "${seg[1]}.part").exists() -> {
                val part = File(sessions, "${seg[1]}.part")
                when {
                    m == "GET" && seg.size == 2 -> reply(ex, 200, JSONObject().put("offset", part.length()))
                    m == "PUT" && seg.size == 2 -> {
                        if (q["offset"]?.toLongOrNull() != part.length()) return reply(ex, 409, JSONObject().put("offset", part.length()))
                        onChunk?.invoke(part.length())
                        FileOutputStream(part, true).use { ex.requestBody.copyTo(it) }
                        reply(ex, 200, JSONObject().put("offset", part.length()))
                    }
                    m == "POST" && seg.getOrNull(2) == "done" -> {
                        val meta = File(sessions, "${seg[1]}.json")
                        val j = JSONObject(meta.readText())
                        meta.delete()
                        keep(ex, part, j.optString("album"), j.optString("name"))
                    }
                    else -> reply(ex, 405, JSONObject())
                }
            }
            else -> reply(ex, 404, JSONObject())
        }
    }

    /** Stores [tmp] under album/name, unless a file with its hash is stored already. */
    private fun keep(ex: HttpExchange, tmp: File, album: String, name: String) {
        if (name.isEmpty() || listOf(album, name).any { it.contains('/') || it.startsWith("..") }) {
            tmp.delete(); return reply(ex, 400, JSONObject())
        }
        val hex = sha256(tmp)
        val duplicate = synchronized(stored) {
            if (stored.containsKey(hex)) { tmp.delete(); true } else {
                val dir = File(store, album).apply { mkdirs() }
                val target = File(dir, name).let { if (it.exists()) File(dir, hex.take(8) + "-" + name) else it }
                Files.move(tmp.toPath(), target.toPath())
                stored[hex] = target
                false
            }
        }
        reply(ex, 200, JSONObject().put("duplicate", duplicate).put("sha256", hex))
    }

    private fun page(ex: HttpExchange, body: String) {
        ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        val bytes = "<!doctype html><html><body>$body</body></html>".toByteArray()
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun reply(ex: HttpExchange, code: Int, json: JSONObject) {
        ex.requestBody.use { it.readBytes() }
        ex.responseHeaders.add("Content-Type", "application/json")
        val bytes = json.toString().toByteArray()
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun params(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { inp ->
            val buf = ByteArray(64 * 1024)
            while (true) { val n = inp.read(buf); if (n < 0) break; md.update(buf, 0, n) }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = PhotoServer(File(args[0]), args.getOrNull(1)?.toInt() ?: 8080, args.getOrNull(2)?.toInt() ?: 0,
                args.getOrNull(3).orEmpty(), args.getOrNull(4)?.let(::File))
            println("photo server at ${server.base}, storing in ${args[0]}")
        }
    }
}
