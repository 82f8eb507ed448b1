/*
 * Uploads the device's photos and files to the cloud on one background worker thread, sending only
 * what the server lacks. start resets the counters and spawns the worker. The worker checks the
 * sign-in token, takes a fresh handed-over scan or scans the device, keeps the enabled albums and
 * walks the items in batches. Each batch is hashed on a small pool, the server is asked which
 * hashes it already holds, and the rest are uploaded on a second pool with per-item retries.
 * Progress lives in atomic counters that update folds into an immutable State, which listeners
 * receive on the main thread.
 */
package tools.ms365.familyphotos

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/**
 * Decides what is missing and uploads just that.
 *
 *   scan → for each batch: SHA-256 (parallel) → ask server which hashes it
 *   already has → upload only the rest (parallel) → remember what landed.
 */
object SyncEngine {

    private const val TAG = "FamilyPhotos"
    /**
     * Items per batch. A batch is fully hashed before its lookup and uploads start, so 150 items
     * run as batches of 60, 60 and 30.
     */
    private const val BATCH = 60
    /**
     * Both pool sizes apply to pools created anew for every batch and shut down at its end.
     */
    private const val HASH_THREADS = 3
    private const val UPLOAD_THREADS = 2
    // A handed-over plan is only used if it is this fresh.
    private const val PLAN_FRESH_MS = 5 * 60_000L

    /**
     * Immutable snapshot. Counters are copied in when it is built, so a listener holding one never
     * sees its values change.
     */
    data class State(
        val phase: Phase = Phase.IDLE,
        val total: Int = 0,
        val done: Int = 0,
        val uploaded: Int = 0,
        val duplicates: Int = 0,
        val skipped: Int = 0,
        val failed: Int = 0,
        /** Cloud album currently being worked on. */
        val album: String = "",
        val message: String = "",
        /** Set when a token is missing or expired and the user must sign in. */
        val needsAuth: Boolean = false
    ) {
        /**
         * Integer percent. With done 7 and total 30, 700 / 30 gives 23. A zero total yields 0
         * rather than dividing by zero.
         */
        val percent: Int get() = if (total <= 0) 0 else (done * 100 / total)

        /**
         * Besides the snapshot's fields, adds two settings read live from SyncStore, so those
         * reflect the moment of serialization, not of publishing.
         */
        fun toJson(ctx: Context): JSONObject = JSONObject()
            .put("phase", phase.name.lowercase())
            .put("total", total).put("done", done)
            .put("uploaded", uploaded).put("duplicates", duplicates)
            .put("skipped", skipped).put("failed", failed)
            .put("album", album).put("message", message)
            .put("percent", percent)
            .put("needsAuth", needsAuth)
            .put("wifiOnly", SyncStore.wifiOnly(ctx))
            .put("includeDocs", SyncStore.includeDocs(ctx))
    }

    enum class Phase { IDLE, SCANNING, RUNNING, PAUSED, WAITING_NET, DONE, ERROR }

    // ---- shared state ------------------------------------------------------

    @Volatile
    var state: State = State(); private set

    /**
     * Follows the worker thread's life, not the phase, so a run that ended in ERROR reads as not
     * running once its thread has returned.
     */
    val running: Boolean get() = worker?.isAlive == true

    /**
     * A copy-on-write list lets publish iterate from worker and pool threads while the UI adds or
     * removes listeners.
     */
    private val listeners = CopyOnWriteArrayList<(State) -> Unit>()
    private val ui = Handler(Looper.getMainLooper())

    /**
     * A new listener gets the current snapshot at once, posted to the main thread like every later
     * update.
     */
    fun addListener(l: (State) -> Unit) { listeners.add(l); val s = state; ui.post { l(s) } }
    fun removeListener(l: (State) -> Unit) { listeners.remove(l) }

    /**
     * Sets state on the calling thread, then posts that same snapshot to each listener. A listener
     * removed afterwards can still receive snapshots already posted.
     */
    private fun publish(s: State) {
        state = s
        for (l in listeners) ui.post { l(s) }
    }

    /**
     * Any field not passed keeps its current value, and the counters are read fresh. Worker and
     * pool threads call this concurrently, so the last publish wins.
     */
    private fun update(
        phase: Phase = state.phase,
        album: String = state.album,
        message: String = state.message,
        total: Int = state.total,
        needsAuth: Boolean = state.needsAuth
    ) {
        publish(
            State(
                phase = phase, total = total, done = cDone.get(),
                uploaded = cUploaded.get(), duplicates = cDuplicates.get(),
                skipped = cSkipped.get(), failed = cFailed.get(),
                album = album, message = message, needsAuth = needsAuth
            )
        )
    }

    // ---- run control -------------------------------------------------------

    @Volatile private var worker: Thread? = null
    /**
     * Kept so that cancel can clear the running flag without being given a Context.
     */
    @Volatile private var appCtx: Context? = null
    @Volatile private var paused = false
    /**
     * Set by cancel, by sleep on interrupt, and by uploadOne on an expired sign-in. Every loop and
     * task polls it.
     */
    @Volatile internal var cancelled = false

    private val cUploaded = AtomicInteger()
    private val cDuplicates = AtomicInteger()
    private val cSkipped = AtomicInteger()
    private val cFailed = AtomicInteger()
    private val cDone = AtomicInteger()

    /**
     * A scan handed over through setPlan; plannedAt holds the elapsedRealtime of that hand-over.
     */
    @Volatile private var planned: List<SyncItem>? = null
    @Volatile private var plannedAt = 0L

    /**
     * Does nothing while a worker is alive. Counters are zeroed before the first update, so
     * SCANNING is published with all zeros.
     */
    fun start(ctx: Context) {
        if (running) return
        val c = ctx.applicationContext
        appCtx = c
        cancelled = false
        paused = false
        cUploaded.set(0); cDuplicates.set(0); cSkipped.set(0); cFailed.set(0); cDone.set(0)
        update(phase = Phase.SCANNING, album = "", message = "Đang xem máy có gì mới", total = 0, needsAuth = false)
        SyncFlags.setRunning(c, true)
        // A daemon thread, so it does not keep the JVM alive by itself.
        val t = Thread({ runAll(c) }, "fp-sync").apply { isDaemon = true }
        worker = t
        t.start()
    }

    /**
     * Only sets the flag. Uploads already in flight continue, and the next waitGates call blocks
     * until resume or cancel.
     */
    fun pause() {
        if (!running) return
        paused = true
        update(phase = Phase.PAUSED, message = "Đã tạm dừng")
    }

    fun resume() {
        if (!running) return
        paused = false
        update(phase = Phase.RUNNING, message = "")
    }

    /**
     * Does not check running. The interrupt wakes the worker's own sleeps and waits, while pool
     * threads notice only through the flag.
     */
    fun cancel() {
        cancelled = true
        paused = false
        appCtx?.let { SyncFlags.setRunning(it, false) }
        worker?.interrupt()
    }

    fun forgetLedger(ctx: Context) {
        // Ignored while a run is active, since uploads add keys to the ledger as they finish.
        if (!running) SyncLedger.reset(ctx.applicationContext)
    }

    /**
     * Hands over an already computed scan, so the worker doesn't walk the
     * device again if it starts soon after.
     */
    fun setPlan(items: List<SyncItem>) {
        planned = items
        plannedAt = SystemClock.elapsedRealtime()
    }

    /**
     * A plan is used at most once. One older than PLAN_FRESH_MS (300,000 ms) is dropped, and
     * runAll then scans the device again.
     */
    private fun takePlan(): List<SyncItem>? {
        val p = planned ?: return null
        planned = null
        if (SystemClock.elapsedRealtime() - plannedAt > PLAN_FRESH_MS) return null
        return p
    }

    // ---- the job -----------------------------------------------------------

    private fun runAll(ctx: Context) {
        // Every exit path, normal or failing, clears the running flag.
        try {
            val token = SyncTokens.token(ctx)
            if (token == null) {
                update(phase = Phase.ERROR, message = "Cần đăng nhập trong app rồi thử lại", needsAuth = true)
                SyncFlags.setRunning(ctx, false)
                return
            }

            // Cheap "are we signed in" check before we walk the device.
            when (SyncApi.hello(token)) {
                is SyncApi.Res.Auth -> {
                    SyncTokens.invalidate(ctx)
                    update(phase = Phase.ERROR, message = "Phiên đăng nhập đã hết hạn", needsAuth = true)
                    SyncFlags.setRunning(ctx, false)
                    return
                }
                is SyncApi.Res.Retry -> {
                    // Retry means the server was unreachable. After the network returns, the run
                    // continues without calling hello again.
                    if (!waitForNetwork(ctx)) {
                        // Cancelled while waiting for the network.
                        finishRun(ctx, cancelled = true); return
                    }
                }
                else -> Log.i(TAG, "sync hello ok")
            }

            val allItems = takePlan() ?: SyncScan.scan(ctx, SyncStore.includeDocs(ctx))
            // Filtering happens after the plan is taken, so a plan made before the album settings
            // changed still follows the current settings.
            val items = allItems.filter { SyncStore.albumEnabled(ctx, it.album) }
            Log.i(TAG, "sync plan: ${items.size}/${allItems.size} items after folder filter")
            if (cancelled) { finishRun(ctx, cancelled = true); return }

            // No enabled items ends the run as DONE with zero uploads recorded.
            if (items.isEmpty()) {
                update(phase = Phase.DONE, album = "", message = "Kho đã có đủ ảnh và tệp trên máy", total = 0)
                SyncStore.markRunDone(ctx, 0)
                SyncFlags.setRunning(ctx, false)
                return
            }

            update(phase = Phase.RUNNING, message = "", total = items.size)

            var i = 0
            while (i < items.size && !cancelled) {
                // A subList view. For 130 items the batches are [0,60), [60,120) and [120,130).
                val batch = items.subList(i, minOf(i + BATCH, items.size))
                processBatch(ctx, token, batch)
                i += BATCH
            }

            // cancelled may have been set by an expired sign-in, in which case finishRun keeps the
            // ERROR state.
            finishRun(ctx, cancelled = cancelled)
        } catch (e: InterruptedException) {
            // An interrupt surfacing as InterruptedException from any call is handled like a user
            // cancel.
            finishRun(ctx, cancelled = true)
        } catch (e: Throwable) {
            Log.w(TAG, "sync run failed: " + e.javaClass.simpleName)
            update(phase = Phase.ERROR, message = "Đồng bộ gặp lỗi, thử lại sau")
            SyncFlags.setRunning(ctx, false)
        }
    }

    /**
     * The parameter shadows the field of the same name, so callers decide which outcome is
     * recorded.
     */
    private fun finishRun(ctx: Context, cancelled: Boolean) {
        SyncFlags.setRunning(ctx, false)
        if (cancelled) {
            // A run cancelled by an expired sign-in keeps its ERROR state and message.
            if (!state.needsAuth) update(phase = Phase.IDLE, album = "", message = "Đã dừng")
        } else {
            // Records only the uploaded count; duplicates and skips are not included.
            SyncStore.markRunDone(ctx, cUploaded.get())
            update(phase = Phase.DONE, album = "", message = "")
        }
    }

    /**
     * Three steps: hash, lookup, upload. Items not counted done here are counted by uploadOne.
     */
    private fun processBatch(ctx: Context, token: String, batch: List<SyncItem>) {
        // Filled by the hash workers, each guarded by its own lock.
        val hashes = HashMap<String, String>()
        // Keys whose source SyncApi.sha256 reported as Gone.
        val unavailable = HashSet<String>()

        // 1) Hash in parallel.
        val pool = Executors.newFixedThreadPool(HASH_THREADS)
        // Stays false if the wait times out or throws. The batch then returns without counting any
        // of its items done.
        var finished = false
        try {
            for (item in batch) {
                pool.execute {
                    // Tasks dequeued after a cancel return at once, so shutdown drains quickly.
                    if (cancelled) return@execute
                    when (val r = SyncApi.sha256(ctx, item)) {
                        is SyncApi.Hash.Ok -> synchronized(hashes) { hashes[item.key] = r.hex }
                        SyncApi.Hash.Gone -> synchronized(unavailable) { unavailable.add(item.key) }
                        SyncApi.Hash.Failed -> { /* transient: just leaves the map */ }
                    }
                }
            }
            pool.shutdown()
            // A single 30-minute limit covers hashing the whole batch, not each item.
            finished = pool.awaitTermination(30, TimeUnit.MINUTES)
        } catch (e: Throwable) { /* treated as unfinished */ }
        if (!finished) {
            pool.shutdownNow()
            Log.w(TAG, "sync batch: hash pool did not finish")
            return
        }
        if (cancelled) return

        // The maps are read without locks only after awaitTermination returned true, so every hash
        // task has completed by then.
        val hashed = ArrayList<SyncItem>(batch.size)
        for (item in batch) {
            when {
                // Hashed items go on to the lookup. Gone counts as skipped, a transient failure as
                // failed, and both count as done.
                hashes.containsKey(item.key) -> hashed.add(item)
                unavailable.contains(item.key) -> { cSkipped.incrementAndGet(); cDone.incrementAndGet() }
                else -> { cFailed.incrementAndGet(); cDone.incrementAndGet() }
            }
        }
        update()

        // 2) Ask the cloud which hashes it already has. Those items count as
        //    duplicates and are marked synced without being uploaded.
        val hexList = ArrayList<String>()
        for (item in hashed) hashes[item.key]?.let { hexList.add(it) }
        // askHave returns empty on any failure, so every hashed item then goes to upload.
        val have = askHave(ctx, token, hexList)

        val todo = ArrayList<SyncItem>(hashed.size)
        for (item in hashed) {
            val hex = hashes[item.key]
            // Matching is by hash, so two keys with identical content both count as duplicates if
            // the server has that hash.
            if (hex != null && have.contains(hex)) {
                cDuplicates.incrementAndGet(); cDone.incrementAndGet()
                SyncLedger.add(ctx, item.key)
            } else todo.add(item)
        }
        update()

        // 3) Upload the rest, in parallel. Each item retries on its own.
        if (todo.isEmpty() || cancelled) return
        // The worker blocks in awaitTermination until the uploads finish, so batches never
        // overlap.
        val uploadPool = Executors.newFixedThreadPool(UPLOAD_THREADS)
        try {
            for (item in todo) {
                uploadPool.execute { uploadOne(ctx, token, item) }
            }
            uploadPool.shutdown()
            uploadPool.awaitTermination(12, TimeUnit.HOURS)
        } catch (e: Throwable) {
            // Reached when the worker is interrupted by cancel during the wait. shutdownNow then
            // interrupts the running uploads.
            uploadPool.shutdownNow()
        }
    }

    /** Hashes the server reported having. Empty on failure, so those items
     *  are simply uploaded. */
    private fun askHave(ctx: Context, token: String, hashes: List<String>): Set<String> {
        if (hashes.isEmpty()) return emptySet()
        // The range 0..3 gives four attempts with sleeps of 2 s, 6 s and 15 s between them. A
        // fourth Retry falls through to the empty result.
        for (attempt in 0..RETRY_MS.size) {
            if (cancelled) return emptySet()
            // waitGates returns false only once cancelled.
            if (!waitGates(ctx)) return emptySet()
            when (val res = SyncApi.have(token, hashes)) {
                is SyncApi.Res.Ok -> {
                    val arr = res.json.optJSONArray("have") ?: return emptySet()
                    val out = HashSet<String>(arr.length())
                    // Entries that are not strings become empty strings, which match no real hash.
                    for (i in 0 until arr.length()) out.add(arr.optString(i, ""))
                    return out
                }
                is SyncApi.Res.Auth -> { SyncTokens.invalidate(ctx); return emptySet() }
                is SyncApi.Res.Rejected -> return emptySet()
                is SyncApi.Res.Retry -> if (attempt < RETRY_MS.size) sleep(RETRY_MS[attempt])
            }
        }
        return emptySet()
    }

    /** Backoff (ms) between retries of a retryable failure. */
    private val RETRY_MS = longArrayOf(2_000, 6_000, 15_000)

    /**
     * Each item runs as one pool task. Retryable failures use up to four counted attempts, while
     * network drops wait without using one.
     */
    private fun uploadOne(ctx: Context, token: String, item: SyncItem) {
        val album = item.album
        var attempt = 0
        while (attempt <= RETRY_MS.size) {
            if (cancelled) return
            if (!waitGates(ctx)) return

            // Pool threads update concurrently, so the album shown is whichever thread published
            // last.
            update(phase = Phase.RUNNING, album = album)

            // Photos over 90 MB are skipped; other kinds are not.
            if (item.size > 90L * 1024 * 1024 && item.kind == SyncItem.PHOTO) {
                Log.i(TAG, "sync skip oversize photo (${item.size})")
                cSkipped.incrementAndGet(); cDone.incrementAndGet(); update()
                return
            }

            // Chunked only for non-photos over 16 MB. A 20 MB video is chunked, but a 20 MB photo
            // goes in one request. The predicate turns false once cancelled, paused or off the
            // allowed network.
            val res = if (item.size > 16L * 1024 * 1024 && item.kind != SyncItem.PHOTO) {
                SyncApi.uploadChunked(ctx, token, item, album) { !cancelled && !paused && networkOk(ctx) }
            } else {
                SyncApi.uploadSmall(ctx, token, item, album)
            }

            when {
                res is SyncApi.Res.Ok -> {
                    // The server can report an item as a duplicate even though it was sent, and it
                    // is then counted as a duplicate, not as uploaded.
                    if (res.json.optBoolean("duplicate", false)) cDuplicates.incrementAndGet()
                    else cUploaded.incrementAndGet()
                    cDone.incrementAndGet()
                    SyncLedger.add(ctx, item.key)
                    update(album = album)
                    return
                }
                res is SyncApi.Res.Auth -> {
                    SyncTokens.invalidate(ctx)
                    cFailed.incrementAndGet(); cDone.incrementAndGet()
                    update(phase = Phase.ERROR, message = "Phiên đăng nhập đã hết hạn", needsAuth = true)
                    // Setting cancelled makes the other tasks and the batch loop stop at their
                    // next check. needsAuth then makes finishRun keep this ERROR.
                    cancelled = true
                    return
                }
                // A rejected item is never retried; it counts as skipped.
                res is SyncApi.Res.Rejected -> {
                    Log.i(TAG, "sync skip item (${res.code})")
                    cSkipped.incrementAndGet(); cDone.incrementAndGet()
                    update(album = album)
                    return
                }
                res is SyncApi.Res.Retry -> {
                    if (!networkOk(ctx)) {
                        // Dropped the network: wait for it instead of burning attempts.
                        if (!waitForNetwork(ctx)) return
                        // Restarts the loop without incrementing attempt, so the attempt count is
                        // unchanged.
                        continue
                    }
                    // Attempt 0 sleeps 2 s, 1 sleeps 6 s and 2 sleeps 15 s. Attempt 3 has no
                    // sleep, and the loop then ends.
                    if (attempt < RETRY_MS.size) sleep(RETRY_MS[attempt])
                    attempt++
                }
            }
        }
        // Reached only after every counted attempt ended in Retry.
        cFailed.incrementAndGet(); cDone.incrementAndGet()
        update(album = album)
    }

    /** Blocks while paused or while the network doesn't match the current rules. */
    private fun waitGates(ctx: Context): Boolean {
        // Polls every 400 ms. The network check follows the pause, so the network is checked again
        // after resuming.
        while (paused && !cancelled) sleep(400)
        if (cancelled) return false
        if (!networkOk(ctx)) return waitForNetwork(ctx)
        return true
    }

    /** @return false if cancelled while waiting. */
    private fun waitForNetwork(ctx: Context): Boolean {
        // The message is chosen by the Wi-Fi-only setting when the wait begins.
        update(
            phase = Phase.WAITING_NET,
            message = if (SyncStore.wifiOnly(ctx)) "Đang chờ Wi-Fi" else "Đang chờ mạng"
        )
        while (!cancelled) {
            // While paused, the network is not probed at all.
            if (paused) { sleep(400); continue }
            if (networkOk(ctx)) {
                update(phase = Phase.RUNNING, message = "")
                return true
            }
            // Probes the network every 3 s until it matches or a cancel arrives.
            sleep(3_000)
        }
        return false
    }

    /**
     * Public, and also called from the chunked-upload predicate. Any exception while querying
     * connectivity counts as no network.
     */
    fun networkOk(ctx: Context): Boolean {
        return try {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val net = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(net) ?: return false
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false
            // Without Wi-Fi-only, any network with internet passes. With it, the network must be
            // unmetered and Wi-Fi or Ethernet, so a metered Wi-Fi network fails.
            if (!SyncStore.wifiOnly(ctx)) return true
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) &&
                (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
        } catch (e: Throwable) { false }
    }

    private fun sleep(ms: Long) {
        // Catching the interrupt clears the thread's interrupt status, so setting cancelled is
        // what keeps the request to stop.
        try { Thread.sleep(ms) } catch (e: InterruptedException) { cancelled = true }
    }
}
