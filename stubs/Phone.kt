/*
 * Drives MainActivity and SyncService under Robolectric through text steps, taking the Android
 * system's part: the media provider, network state, permission results, service starts and
 * notification taps. Each step clears the notification trail, acts, and then lets the main looper
 * and the service run. It then reports the screen's visible texts, how the notification changed,
 * and any activities or permission requests the app raised.
 */
package tools.ms365.familyphotos.stubs

import android.app.AppOpsManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ProviderInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import tools.ms365.familyphotos.MainActivity
import tools.ms365.familyphotos.Sheet
import tools.ms365.familyphotos.SyncEngine
import tools.ms365.familyphotos.SyncService

/**
 * Stand-in for the phone around the app, under Robolectric. It plays the system's part: the media
 * store over a folder of files (MediaStoreStub; Downloads is its Download subfolder), the network
 * kind, permission grants, starting SyncService when the app asks, delivering notification actions
 * and taps, and the web page's calls to the bridge. [step] runs one step as a user would and tells
 * what the screen and the notification show after it.
 */
class Phone(dir: File, private val server: PhotoServer) : AutoCloseable {
    val app: Application = RuntimeEnvironment.getApplication()
    private var screen: ActivityController<MainActivity>? = null
    private var inFront = false
    private var service: ServiceController<SyncService>? = null
    private var startId = 0
    private var asked: ShadowActivity.PermissionsRequest? = null
    private var pending: ShadowActivity.PermissionsRequest? = null
    /** The notification as it changed during the current step. */
    private val trail = ArrayList<String>()
    /** The activities the app asked the system to open, oldest first. */
    val opened = ArrayList<Intent>()
    val activity: MainActivity get() = screen!!.get()

    init {
        System.setProperty("familyphotos.server", server.base)
        ShadowContentResolver.registerProviderInternal("media",
            MediaStoreStub(dir).apply { attachInfo(app, ProviderInfo().apply { authority = "media" }) })
        ShadowEnvironment.setExternalStoragePublicDirectory(dir.toPath())
        ShadowEnvironment.addExternalDir(dir.path)
        allFiles(false)
        net("wifi")
    }

    /**
     * One step: `launch`, `signin NAME`, `page sync|home`, `js syncState|forgetSynced`, `tap TEXT`,
     * `back`, `home`, `notify TEXT` (`notify open` taps the notification), `net wifi|mobile|none`,
     * `grant media|partial|docs|installs`, `deny media`, `wait`.
     */
    fun step(s: String): String {
        val verb = s.substringBefore(' ')
        val arg = s.substringAfter(' ', "")
        var said = ""
        trail.clear()
        when (verb) {
            "launch" -> { screen?.destroy(); screen = Robolectric.buildActivity(MainActivity::class.java).setup(); inFront = true }
            "signin" -> bridge().setToken(server.signIn(arg))
            "page" -> bridge().setSyncPage(arg == "sync")
            "js" -> said = if (arg == "syncState") bridge().syncState() else { bridge().forgetSynced(); "" }
            "tap" -> view(arg).performClick()
            "back" -> @Suppress("DEPRECATION") activity.onBackPressed()
            "home" -> { screen!!.pause().stop(); inFront = false }
            "notify" -> notification()!!.let { n ->
                (if (arg == "open") n.contentIntent else n.actions.first { it.title == arg }.actionIntent).send()
            }
            "net" -> net(arg)
            "grant", "deny" -> permit(verb == "grant", arg)
            "wait" -> { val end = System.currentTimeMillis() + 60_000
                do settle(200) while ((SyncEngine.running || service != null) && System.currentTimeMillis() < end) }
            else -> error("unknown step: $s")
        }
        settle(if (verb == "wait") 0 else 600)
        val opens = drainOpened()
        return listOf(said, "screen: " + texts(activity.window.decorView).joinToString(" | "),
            "notification: " + trail.joinToString(" → ")).plus(opens).filter { it.isNotEmpty() }.joinToString("\n")
    }

    /** Ends a run left going and closes the app, so the next one starts clean. */
    override fun close() {
        if (SyncEngine.running) { SyncEngine.cancel(); while (SyncEngine.running) Thread.sleep(50) }
        settle(300)
        screen?.destroy()
        service?.destroy()
        Sheet.clear()
    }

    fun notification(): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(SyncService.NOTIF_ID)

    fun bridge(): MainActivity.Bridge =
        shadowOf(find(activity.window.decorView) { it is WebView } as WebView).getJavascriptInterface("FamilyPhotos") as MainActivity.Bridge

    /** The visible view showing [text], or else the one whose text begins with it. */
    fun view(text: String): View = find(activity.window.decorView) { it is TextView && it.isShown && it.text.toString() == text }
        ?: find(activity.window.decorView) { it is TextView && it.isShown && it.text.startsWith(text) }
        ?: error("nothing on the screen shows \"$text\"")

    /** Lets the app run for [ms], delivering what it starts. */
    fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            // Each pass moves the main looper's clock 100 ms but sleeps only 20 ms of real time,
            // so the app's timers run ahead of its background threads, unlike on a phone.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            deliverServices()
            noteNotification()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        noteNotification()
    }

    private fun noteNotification() {
        val line = notification()?.let { n -> n.extras.getCharSequence(Notification.EXTRA_TITLE).toString() + " — " +
            n.extras.getCharSequence(Notification.EXTRA_TEXT) + n.actions.orEmpty().joinToString("") { " [${it.title}]" } } ?: "—"
        if (trail.lastOrNull() != line) trail.add(line)
    }

    /** Starts SyncService when the app asks, as Android does, and ends it when it stops itself. */
    private fun deliverServices() {
        while (true) {
            val i = shadowOf(app).nextStartedService ?: break
            val c = service ?: Robolectric.buildService(SyncService::class.java, i).create().also { service = it }
            c.withIntent(i).startCommand(0, ++startId)
        }
        service?.let { if (shadowOf(it.get()).isStoppedBySelf) { it.destroy(); service = null } }
    }

    /** Hands MainActivity its new intent (the notification's tap), and tells what else the app opened. */
    private fun drainOpened(): List<String> {
        val out = ArrayList<String>()
        while (true) {
            val i = shadowOf(app).nextStartedActivity ?: break
            if (i.component?.className == MainActivity::class.java.name) {
                screen!!.newIntent(i)
                if (!inFront) { screen!!.restart().resume(); inFront = true }
            } else if (i.action != "android.content.pm.action.REQUEST_PERMISSIONS") { opened.add(i); out.add("opens: ${i.action} ${i.data}") }
        }
        shadowOf(activity).lastRequestedPermission?.takeIf { it !== asked }?.let {
            asked = it; pending = it; out.add("asks: " + it.requestedPermissions.joinToString { p -> p.substringAfterLast('.') })
        }
        if (out.isNotEmpty()) settle(0)
        return out
    }

    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is CompoundButton -> listOf((if (v.isChecked) "[x] " else "[ ] ") + v.text)
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun find(v: View, test: (View) -> Boolean): View? {
        if (test(v)) return v
        if (v is ViewGroup) for (i in v.childCount - 1 downTo 0) find(v.getChildAt(i), test)?.let { return it }
        return null
    }

    /** The network kind: wifi, mobile (metered) or none. */
    fun net(kind: String) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        if (kind == "none") return shadowOf(cm).setActiveNetworkInfo(null)
        val type = if (kind == "wifi") ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (kind == "wifi") shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        else shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun permit(grant: Boolean, what: String) {
        val media = arrayOf(android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO)
        val selected = android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
        when {
            what == "docs" -> allFiles(grant)
            what == "installs" -> shadowOf(app.packageManager).setCanRequestPackageInstalls(grant)
            !grant -> shadowOf(app).denyPermissions(*media, selected)
            what == "partial" -> { shadowOf(app).denyPermissions(*media); shadowOf(app).grantPermissions(selected) }
            else -> shadowOf(app).grantPermissions(*media)
        }
        // The app is paused while the dialog or the settings are up; the dialog answers its open request.
        screen!!.pause()
        pending?.let { r -> activity.onRequestPermissionsResult(r.requestCode, r.requestedPermissions,
            IntArray(r.requestedPermissions.size) { app.checkSelfPermission(r.requestedPermissions[it]) }) }
        pending = null
        screen!!.resume()
    }

    private fun allFiles(on: Boolean) = shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
        AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName,
        if (on) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED)
}
