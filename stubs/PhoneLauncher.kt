/*
 * Runs the app on Phone against a fresh PhotoServer, printing each step's report and then the
 * stored files.
 */
package tools.ms365.familyphotos.stubs

import java.io.File
import java.nio.file.Files
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start here (see README): the app on the phone stand-in, with the photo server stand-in on
 * 127.0.0.1 storing into a new temporary folder. Not a test: JUnit is only how Robolectric is started.
 *   -Dphone.dir=<folder of files>  -Dphone.steps="step; step; ..."  [-Dserver.version="code name apk"]
 */
@RunWith(RobolectricTestRunner::class)
class PhoneLauncher {
    @Test
    fun run() {
        val dir = File(System.getProperty("phone.dir") ?: error("give -Dphone.dir=<folder of files>"))
        val store = Files.createTempDirectory("photo-server").toFile()
        val v = System.getProperty("server.version", "").split(' ').filter { it.isNotEmpty() }
        PhotoServer(store, 0, v.getOrNull(0)?.toInt() ?: 0, v.getOrNull(1).orEmpty(), v.getOrNull(2)?.let(::File)).use { server ->
            Phone(dir, server).use { phone ->
                println("> launch\n" + phone.step("launch"))
                for (s in System.getProperty("phone.steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
                    println("> $s\n" + phone.step(s))
                }
            }
            println("server stores in $store: " + server.files())
        }
    }
}
