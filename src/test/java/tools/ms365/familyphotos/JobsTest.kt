package tools.ms365.familyphotos

import android.provider.Settings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import java.io.File
import java.io.RandomAccessFile
import kotlin.random.Random
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tools.ms365.familyphotos.stubs.Phone
import tools.ms365.familyphotos.stubs.PhotoServer

/** Each job of the app from its start, on the phone stand-in against the photo server stand-in. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var dir: File
    private lateinit var store: File
    private lateinit var server: PhotoServer
    private lateinit var phone: Phone

    @Before fun setUp() {
        dir = tmp.newFolder("phone")
        store = tmp.newFolder("server")
        file("Camera/IMG_1.jpg", 3000); file("Camera/IMG_2.jpg", 4000)
        // The server already holds the Zalo photo under another name.
        file("Zalo/Z_1.png", 5000).copyTo(File(store, "Old/Z_copy.png"))
        file("Download/note.pdf", 1000)
        start(PhotoServer(store))
    }

    @After fun tearDown() { phone.close(); server.close() }

    private fun start(s: PhotoServer) { server = s; phone = Phone(dir, s) }

    private fun file(path: String, size: Int) =
        File(dir, path).apply { parentFile!!.mkdirs(); writeBytes(Random(path.hashCode()).nextBytes(size)) }

    private fun steps(vararg s: String) = s.joinToString("\n") { phone.step(it) }

    private fun assertShows(screen: String, vararg texts: String) = texts.forEach { assertTrue("\"$it\" in:\n$screen", it in screen) }

    /** Launched, signed in, media allowed, the sync panel open. */
    private fun ready() = steps("launch", "signin an", "grant media", "page sync", "tap Đồng bộ 1 chạm")

    private val web get() =
        (phone.activity.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as FrameLayout).getChildAt(0) as WebView

    @Test @Config(qualifiers = "night")
    fun launchShowsTheWebAppAndADarkPanel() {
        val screen = steps("launch")
        assertEquals(server.base + "/", shadowOf(web).lastLoadedUrl)
        assertTrue(MainActivity.inForeground)
        assertFalse("no update offered", "bản mới" in screen)
        assertShows(steps("page sync"), "Đồng bộ 1 chạm")
        phone.step("tap Đồng bộ 1 chạm")
        assertEquals(Tokens(true).text, (phone.view("Đồng bộ 1 chạm") as TextView).currentTextColor)
    }

    @Test fun refusedTokenAsksToSignInAgainAndTheNewTokenIsUsed() {
        steps("launch", "grant media", "page sync", "tap Đồng bộ 1 chạm")
        phone.bridge().setToken("not-issued")
        web.loadUrl(server.base + "/sync")
        val refused = steps("tap Đồng bộ ngay", "tap Tải lên 3 tệp", "wait")
        assertShows(refused, "Phiên đăng nhập đã hết hạn", "Cần đăng nhập lại trong app rồi bấm đồng bộ.", "Mở trang chủ")
        phone.step("tap Mở trang chủ")
        assertEquals(server.base + "/", shadowOf(web).lastLoadedUrl)
        val again = steps("signin an", "tap Đồng bộ 1 chạm", "tap Đồng bộ ngay", "tap Tải lên 3 tệp", "wait")
        assertShows(again, "Xong · tải lên 2, có sẵn 1")
        assertFalse("Cần đăng nhập lại" in phone.step("wait"))
        // The sign-in expires during a run: the upload is refused and the run ends in that error, not as stopped.
        file("Zalo/Z_2.png", 2000)
        server.sessionsEndAt = "POST /api/upload"
        val expired = steps("tap Đồng bộ ngay", "tap Tải lên 1 tệp", "wait")
        assertShows(expired, "Phiên đăng nhập đã hết hạn", "Cần đăng nhập lại trong app rồi bấm đồng bộ.", "Mở trang chủ")
        assertFalse("Đã dừng" in expired)
    }

    @Test fun oneTapSyncUploadsEachFolderIntoItsAlbum() {
        ready()
        assertShows(phone.step("tap Đồng bộ ngay"), "[x] Camera | 2 | [x] Zalo | 1 | Tải lên 3 tệp")
        assertShows(steps("tap Tải lên 3 tệp", "wait"), "Xong · tải lên 2, có sẵn 1")
        assertEquals(listOf("Camera/IMG_1.jpg", "Camera/IMG_2.jpg", "Old/Z_copy.png"), server.files())
        assertNull("no result notice while the app is in front", phone.notification())
        assertShows(steps("tap Đồng bộ ngay", "wait"), "Kho đã có đủ ảnh và tệp trên máy")
    }

    @Test fun folderTurnedOffInThePickerIsNotUploaded() {
        ready()
        phone.step("tap Đồng bộ ngay")
        assertShows(phone.step("tap Camera"), "[ ] Camera", "Tải lên 1 tệp")
        assertFalse(SyncStore.albumEnabled(phone.app, "Camera"))
        assertShows(steps("tap Tải lên 1 tệp", "wait"), "Xong · tải lên 0, có sẵn 1")
        assertEquals(listOf("Old/Z_copy.png"), server.files())
        phone.step("tap Đồng bộ ngay")
        assertFalse("Chọn thư mục" in phone.step("tap Đóng"))
    }

    @Test fun pausedRunUploadsNothingUntilResumed() {
        ready()
        assertShows(steps("net none", "tap Đồng bộ ngay", "tap Tải lên 3 tệp"), "Đang chờ mạng · 0/3")
        assertShows(phone.step("notify Tạm dừng"), "Đã tạm dừng · 0/3", "Đã tạm dừng đồng bộ — Đã tải lên 0/3 [Tiếp tục] [Huỷ]")
        phone.step("net wifi")
        Thread.sleep(1000)
        assertShows(phone.step("net wifi"), "Đã tạm dừng · 0/3")
        assertEquals(listOf("Old/Z_copy.png"), server.files())
        assertShows(steps("tap Tiếp tục", "wait"), "Xong · tải lên 2, có sẵn 1")
    }

    @Test fun cancelStopsTheRun() {
        ready()
        steps("net none", "tap Đồng bộ ngay", "tap Tải lên 3 tệp")
        assertShows(steps("tap Huỷ", "wait"), "Đã dừng")
        assertNull(phone.notification())
        assertEquals(listOf("Old/Z_copy.png"), server.files())
    }

    @Test fun wifiOnlyWaitsOnAMeteredNetwork() {
        ready()
        assertShows(steps("tap Chỉ tải khi có Wi-Fi", "net mobile", "tap Đồng bộ ngay", "tap Tải lên 3 tệp"), "Đang chờ Wi-Fi · 0/3")
        assertShows(steps("net wifi", "wait"), "Xong · tải lên 2, có sẵn 1")
    }

    @Test fun documentsInDownloadsNeedAllFilesAccess() {
        ready()
        assertShows(phone.step("tap Kèm tài liệu trong Tải xuống"), "Tài liệu trong Tải xuống cần quyền truy cập mọi tệp")
        phone.step("tap Mở cài đặt")
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, phone.opened.last().action)
        assertFalse("cần quyền truy cập mọi tệp" in phone.step("grant docs"))
        assertShows(phone.step("tap Đồng bộ ngay"), "[x] Download | 1")
        steps("tap Tải lên 4 tệp", "wait")
        assertTrue(server.files().toString(), "Download/note.pdf" in server.files())
    }

    @Test fun mediaPermissionIsAskedForOrOpensTheAppSettings() {
        val screen = steps("launch", "page sync", "tap Đồng bộ 1 chạm")
        assertShows(screen, "Cần cho phép app đọc ảnh và video trên máy.", "Cấp quyền")
        assertShows(phone.step("tap Cấp quyền"), "asks: READ_MEDIA_IMAGES, READ_MEDIA_VIDEO")
        assertShows(phone.step("grant partial"), "Máy đang chỉ cho app xem vài ảnh đã chọn", "Mở cài đặt")
        phone.step("tap Mở cài đặt")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, phone.opened.last().action)
        assertEquals("package:tools.ms365.familyphotos", phone.opened.last().dataString)
    }

    @Test fun largeVideoGoesInChunksAndResumesAtTheServersOffset() {
        val video = file("Camera/VID_1.mp4", 17 shl 20)
        RandomAccessFile(File(dir, "Camera/BIG.jpg"), "rw").use { it.setLength(91L shl 20) }
        ready()
        // The network drops while the second chunk is on its way.
        server.onChunk = { if (it > 0) { server.onChunk = null; phone.net("none") } }
        steps("tap Đồng bộ ngay", "tap Tải lên 5 tệp")
        while (SyncEngine.state.phase != SyncEngine.Phase.WAITING_NET) phone.settle(200)
        assertShows(steps("net wifi", "wait"), "Xong · tải lên 3, có sẵn 1, bỏ qua 1")
        assertTrue(video.readBytes().contentEquals(File(store, "Camera/VID_1.mp4").readBytes()))
        // One session, asked for its offset after the drop, and each of the 5 chunks sent once.
        val log = server.log.filter { "/api/uploads" in it }
        assertEquals(1, log.count { it == "POST /api/uploads" })
        assertTrue(log.toString(), log.any { it.startsWith("GET /api/uploads/") })
        assertEquals(5, log.count { it.startsWith("PUT") })
    }

    @Test fun runThatWasGoingStartsAgainAtLaunch() {
        steps("launch", "signin an", "grant media")
        SyncFlags.setRunning(phone.app, true)
        steps("launch", "wait")
        assertEquals(listOf("Camera/IMG_1.jpg", "Camera/IMG_2.jpg", "Old/Z_copy.png"), server.files())
        assertFalse(SyncFlags.wasRunning(phone.app))
    }

    @Test fun notificationShowsTheRunAndItsResultAndOpensThePanel() {
        ready()
        assertShows(steps("net none", "tap Đồng bộ ngay", "tap Tải lên 3 tệp"), "Đang chờ mạng — Đã tải lên 0/3 [Tạm dừng] [Huỷ]")
        steps("tap Đóng", "home", "net wifi")
        assertFalse(MainActivity.inForeground)
        assertShows(phone.step("wait"), "Đồng bộ xong — Đã tải lên 2 · bỏ qua trùng 1")
        assertFalse("Đóng" in phone.step("wait"))
        assertShows(phone.step("notify open"), "Xong · tải lên 2, có sẵn 1", "Đóng")
    }

    @Test fun newerVersionIsDownloadedAndHandedToTheInstaller() {
        val apk = tmp.newFile("new.apk").apply { writeBytes(Random(1).nextBytes(300_000)) }
        server.close()
        start(PhotoServer(store, 0, BuildConfig.VERSION_CODE + 1, "1.11.0", apk))
        assertShows(phone.step("launch"), "Đã có bản mới 1.11.0")
        phone.step("tap Cập nhật")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, phone.opened.last().action)
        phone.step("grant installs")
        val install = phone.opened.last()
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://tools.ms365.familyphotos.fileprovider/updates/update.apk", install.dataString)
        assertTrue(File(phone.app.cacheDir, "updates/update.apk").readBytes().contentEquals(apk.readBytes()))
    }

    @Test fun snoozedUpdateIsNotOfferedAgain() {
        server.close()
        start(PhotoServer(store, 0, BuildConfig.VERSION_CODE + 1, "1.11.0", tmp.newFile("new.apk")))
        assertShows(phone.step("launch"), "Để sau")
        assertFalse("bản mới" in steps("tap Để sau", "launch"))
    }

    @Test fun backClosesTheSheetThenThePanelThenGoesBackInThePage() {
        ready()
        phone.step("tap Đồng bộ ngay")
        val sheetClosed = phone.step("back")
        assertFalse("Chọn thư mục" in sheetClosed)
        assertShows(sheetClosed, "Chỉ tải khi có Wi-Fi")
        assertEquals("screen: Đồng bộ 1 chạm", phone.step("back").lines()[0])
        shadowOf(web).setCanGoBack(true)
        phone.step("back")
        assertEquals(1, shadowOf(web).goBackInvocations)
        shadowOf(web).setCanGoBack(false)
        phone.step("back")
        assertTrue(phone.activity.isFinishing)
    }

    @Test fun bridgeGivesTheStateAndForgetsTheLedger() {
        ready()
        steps("tap Đồng bộ ngay", "tap Tải lên 3 tệp", "wait")
        val state = JSONObject(phone.bridge().syncState())
        assertEquals("done", state.getString("phase"))
        assertEquals(2, state.getInt("uploaded"))
        phone.step("js forgetSynced")
        assertShows(phone.step("tap Đồng bộ ngay"), "Tải lên 3 tệp")
        assertShows(steps("tap Tải lên 3 tệp", "wait"), "Xong · tải lên 0, có sẵn 3")
    }
}
