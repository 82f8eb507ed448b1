/*
 * Checks SyncApi's results against real sockets and files: a throwaway local server whose status
 * code the test switches between calls, a file that was never created, and a PhotoServer with no
 * record of a saved chunked session. The HTTP cases set familyphotos.server to their server's
 * address before calling SyncApi.
 */
package tools.ms365.familyphotos

import android.net.Uri
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tools.ms365.familyphotos.stubs.PhotoServer

/** The rules under the sync runs: what each server answer means, and the upload paths' own branches. */
@RunWith(RobolectricTestRunner::class)
class SyncApiTest {
    @get:Rule val tmp = TemporaryFolder()
    private val ctx = RuntimeEnvironment.getApplication()

    private fun item(f: File) = SyncItem(Uri.fromFile(f).toString(), "Phim", f.length(), SyncItem.VIDEO, Uri.fromFile(f), f.name, "video/mp4")

    @Test fun serverAnswersMapOntoRes() {
        var code = 200
        // Port 0 lets the system pick a free port, which is read back from http.address; the
        // handler sends the same JSON body whatever status code is set.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { ex ->
            val body = "{\"user\":\"an\"}".toByteArray()
            ex.sendResponseHeaders(code, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        http.start()
        System.setProperty("familyphotos.server", "http://127.0.0.1:${http.address.port}")
        try {
            assertEquals("an", (SyncApi.hello("t") as SyncApi.Res.Ok).json.getString("user"))
            // Auth and Retry are checked by identity, so every such answer must be the same
            // instance.
            code = 401; assertSame(SyncApi.Res.Auth, SyncApi.hello("t"))
            code = 429; assertSame(SyncApi.Res.Retry, SyncApi.hello("t"))
            code = 503; assertSame(SyncApi.Res.Retry, SyncApi.hello("t"))
            code = 404; assertEquals(404, (SyncApi.hello("t") as SyncApi.Res.Rejected).code)
        } finally { http.stop(0) }
        // Nothing listens any more.
        assertSame(SyncApi.Res.Retry, SyncApi.hello("t"))
    }

    @Test fun fileGoneBeforeHashingIsToldApartFromAReadError() =
        assertSame(SyncApi.Hash.Gone, SyncApi.sha256(ctx, item(File(tmp.root, "missing.mp4"))))

    @Test fun chunkedUploadStartsAgainWhenTheServerNoLongerKnowsTheSession() {
        // 5 shl 20 is 5,242,880 bytes, and seed 2 gives the same bytes on every run.
        val f = tmp.newFile("v.mp4").apply { writeBytes(Random(2).nextBytes(5 shl 20)) }
        PhotoServer(tmp.newFolder("server")).use { server ->
            System.setProperty("familyphotos.server", server.base)
            // PhotoServer has no .part file for this id under .uploads, so it answers 404 to any
            // request naming it.
            ChunkResume.put(ctx, item(f).key, "0123-gone")
            val r = SyncApi.uploadChunked(ctx, server.signIn("an"), item(f), "Phim") { true }
            // The server's store folder starts empty, so nothing can be a duplicate.
            assertFalse((r as SyncApi.Res.Ok).json.getBoolean("duplicate"))
            assertEquals(listOf("Phim/v.mp4"), server.files())
            assertNull(ChunkResume.get(ctx, item(f).key))
        }
    }
}
