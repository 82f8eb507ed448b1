/*
 * Builds a bottom-sheet sync screen in code over the activity's root FrameLayout, plus a floating
 * pill that reopens it. build() creates every view once, whether reached through attach, show or
 * setOnSyncPage; after that the nullable view fields are set and the `!!` accesses depend on it.
 * Taps go to MainActivity callbacks, and the two switches go to SyncStore. SyncEngine state
 * reaches render() through a listener, and render() picks the status text, progress mode, visible
 * buttons and permission hint. pillWanted records whether the sync page is active, so that hide()
 * can bring the pill back after its fade-out.
 */
package tools.ms365.familyphotos

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat

/**
 * Màn đồng bộ 1 chạm dạng sheet.
 *
 * Khi sheet đóng mà vẫn đang ở trang đồng bộ thì hiện một viên thuốc nổi,
 * chạm vào để mở lại sheet.
 */
class SyncPanel(private val act: MainActivity, private val root: FrameLayout) {

    /**
     * dp() truncates toward zero; for example, 10 dp at density 2.75 is 27.5 and becomes 27 px.
     */
    private val density = act.resources.displayMetrics.density
    private fun dp(v: Int) = (v * density).toInt()
    private fun dpf(v: Int) = v * density

    /**
     * These view fields stay null until build() runs, and every later access uses `!!`. Any new
     * entry point must therefore call build() or check built first.
     */
    private var scrim: FrameLayout? = null
    private var sheet: LinearLayout? = null
    private var pill: TextView? = null

    private var title: TextView? = null
    private var subtitle: TextView? = null
    private var bar: ProgressBar? = null
    private var status: TextView? = null
    private var primary: TextView? = null
    private var secondRow: LinearLayout? = null
    private var btnPause: TextView? = null
    private var btnCancel: TextView? = null
    private var grabber: View? = null
    private var closeBtn: TextView? = null
    private var note: TextView? = null
    private var noteBtn: TextView? = null
    private var swWifi: SwitchCompat? = null
    private var swDocs: SwitchCompat? = null

    /**
     * Remembered even before build, so a theme set early is applied when build() calls
     * applyTheme(dark).
     */
    private var dark = false
    /**
     * Read by hide()'s end action, which runs after the fade-out, so the value set at that moment
     * decides whether the pill comes back.
     */
    private var pillWanted = false
    private var built = false

    /** Giữ listener thành biến thường để gỡ được khi tắt màn. */
    private val listener: (SyncEngine.State) -> Unit = { s -> render(s) }

    /**
     * The scrim stays VISIBLE during hide()'s 140 ms fade, so this reports true until the end
     * action runs.
     */
    val isShown: Boolean get() = built && scrim?.visibility == View.VISIBLE

    /** Dựng sẵn các view trước khi cần tới. */
    fun attach() = build()

    /**
     * Idempotent, so show() and setOnSyncPage() can call it every time without adding duplicate
     * views or listeners.
     */
    private fun build() {
        if (built) return
        built = true

        // Scrim phủ cả màn; chạm ra ngoài sheet thì đóng.
        scrim = FrameLayout(act).apply {
            // A clickable scrim consumes touches, so views beneath it in root get none while the
            // sheet is open.
            isClickable = true
            isFocusable = true
            visibility = View.GONE
            setOnClickListener { hide() }
        }

        // --- Sheet -----------------------------------------------------
        sheet = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            isClickable = true   // chạm trong không lọt xuống scrim
            setPadding(dp(20), dp(10), dp(20), dp(22))
        }

        // Vạch kéo ở đầu sheet.
        grabber = View(act).also {
            sheet!!.addView(it, LinearLayout.LayoutParams(dp(40), dp(4)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                bottomMargin = dp(14)
            })
        }

        title = TextView(act).apply {
            text = "Đồng bộ 1 chạm"
            textSize = 18f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }
        sheet!!.addView(title, row())

        subtitle = TextView(act).apply {
            text = "Ảnh và tệp trên máy lên kho, mỗi thư mục thành một kho cùng tên"
            textSize = 13f
            setLineSpacing(0f, 1.25f)
        }
        sheet!!.addView(subtitle, row().apply { topMargin = dp(4) })

        // Dòng trạng thái đổi theo phase.
        status = TextView(act).apply { textSize = 14f }
        sheet!!.addView(status, row().apply { topMargin = dp(16) })

        // Thanh tiến trình mảnh; con số nằm ở `status`.
        bar = ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            visibility = View.GONE
        }
        // Fixed 6 dp height; the number itself is shown in `status`.
        sheet!!.addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(6)).apply { topMargin = dp(10) })

        // Nút chính hiện khi không chạy; lúc đang chạy thì nhường chỗ cho
        // hàng nút phụ bên dưới.
        primary = TextView(act).apply {
            gravity = Gravity.CENTER
            textSize = 15f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            isClickable = true; isFocusable = true
            // The panel only forwards the tap; MainActivity decides what a primary tap does.
            setOnClickListener { act.onSyncPrimaryTap() }
        }
        sheet!!.addView(primary, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46)).apply { topMargin = dp(16) })

        // Hai nút phụ khi đang chạy: tạm dừng và huỷ.
        secondRow = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL
            visibility = View.GONE
        }
        btnPause = quietButton("Tạm dừng") { act.onSyncPauseTap() }
        btnCancel = quietButton("Huỷ") { act.onSyncCancelTap() }
        // Zero width with weight 1 on both buttons splits the row into equal halves, minus the 10
        // dp margin.
        secondRow!!.addView(btnPause, LinearLayout.LayoutParams(0, dp(42), 1f))
        secondRow!!.addView(btnCancel, LinearLayout.LayoutParams(0, dp(42), 1f).apply { leftMargin = dp(10) })
        sheet!!.addView(secondRow, row().apply { topMargin = dp(10) })

        // --- Tuỳ chọn ---------------------------------------------------
        swWifi = SwitchCompat(act).apply {
            text = "Chỉ tải khi có Wi-Fi"
            textSize = 14f
            setPadding(0, dp(14), 0, dp(6))
            // Setting isChecked in code also fires this listener when the value changes, so show()
            // writes the stored value back through it.
            setOnCheckedChangeListener { _, on -> SyncStore.setWifiOnly(act, on) }
        }
        sheet!!.addView(swWifi, row())

        swDocs = SwitchCompat(act).apply {
            text = "Kèm tài liệu trong Tải xuống"
            textSize = 14f
            setPadding(0, dp(6), 0, dp(6))
            // Only turning the switch on re-renders here; the hint otherwise updates on the next
            // engine state.
            setOnCheckedChangeListener { _, on ->
                SyncStore.setIncludeDocs(act, on)
                // Bật mà chưa có quyền thì vẽ lại để hiện lời nhắc.
                if (on && !SyncScan.hasDocPermission(act)) render(SyncEngine.state)
            }
        }
        sheet!!.addView(swDocs, row())

        // Lời nhắc khi thiếu quyền hoặc cần đăng nhập lại.
        note = TextView(act).apply { textSize = 12.5f; setLineSpacing(0f, 1.3f); visibility = View.GONE }
        sheet!!.addView(note, row().apply { topMargin = dp(10) })

        // Nút dẫn tới chỗ sửa điều mà lời nhắc nói tới.
        noteBtn = quietButton("Mở cài đặt") { act.onSyncNoteTap() }
        noteBtn!!.visibility = View.GONE
        sheet!!.addView(noteBtn, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(40)).apply { topMargin = dp(8) })

        // Nút đóng ở đáy sheet.
        closeBtn = quietButton("Đóng") { hide() }
        sheet!!.addView(closeBtn, row().apply { topMargin = dp(14) })

        // The sheet wraps its content and sits at the bottom of the full-screen scrim.
        scrim!!.addView(sheet, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        // Added after root's existing children, so the scrim draws above them.
        root.addView(scrim, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // --- Viên thuốc -------------------------------------------------
        pill = TextView(act).apply {
            text = "Đồng bộ 1 chạm"
            gravity = Gravity.CENTER
            textSize = 14f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setPadding(dp(18), 0, dp(18), 0)
            isClickable = true
            visibility = View.GONE
            setOnClickListener { show() }
        }
        // Added after the scrim, so the pill would draw above it; show() hides the pill to avoid
        // overlap.
        root.addView(pill, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44), Gravity.BOTTOM or Gravity.END).apply {
            rightMargin = dp(16)
            bottomMargin = dp(84)
        })

        // Colours depend on the views existing, which is why applyTheme() returns early before
        // build.
        applyTheme(dark)
        // Theo dõi trạng thái của SyncEngine ngay từ lúc dựng.
        SyncEngine.addListener(listener)
    }

    /**
     * Full width, height wrapping content; callers adjust margins on the returned params.
     */
    private fun row() = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    /**
     * Outlined secondary button; applyTheme() gives it colours, so it is plain until then.
     */
    private fun quietButton(label: String, onTap: () -> Unit) = TextView(act).apply {
        text = label; gravity = Gravity.CENTER; textSize = 14f
        setPadding(dp(18), 0, dp(18), 0)
        isClickable = true; isFocusable = true
        setOnClickListener { onTap() }
    }

    // --- Đổi màu ----------------------------------------------------------

    fun applyTheme(isDark: Boolean) {
        dark = isDark
        // Before build, the flag is stored and build() applies it later.
        if (!built) return
        val t = Tokens(dark)

        scrim!!.setBackgroundColor(t.scrim)

        // Sheet bo hai góc trên 16, đáy vuông.
        sheet!!.background = GradientDrawable().apply {
            // cornerRadii takes x/y pairs for top-left, top-right, bottom-right and bottom-left.
            // The first four values round the two top corners and the last four keep the bottom
            // square.
            cornerRadii = floatArrayOf(dpf(16), dpf(16), dpf(16), dpf(16), 0f, 0f, 0f, 0f)
            setColor(t.surface)
            setStroke(dp(1), t.border)
        }
        grabber!!.background = GradientDrawable().apply { cornerRadius = dpf(2); setColor(t.border) }

        title!!.setTextColor(t.text)
        subtitle!!.setTextColor(t.muted)
        status!!.setTextColor(t.text2)
        note!!.setTextColor(t.muted)

        bar!!.progressTintList = ColorStateList.valueOf(t.ink)
        bar!!.progressBackgroundTintList = ColorStateList.valueOf(t.bg2)
        bar!!.indeterminateTintList = ColorStateList.valueOf(t.accent)

        // Nút chính nền ink, chữ onInk; cả hai đổi theo dark mode.
        primary!!.setTextColor(t.onInk)
        primary!!.background = filled(t.ink, 10)

        // All four quiet buttons share one outlined style, so a new quiet button must be added
        // here to get colours.
        for (b in arrayOf(btnPause!!, btnCancel!!, closeBtn!!, noteBtn!!)) {
            b.setTextColor(t.text2)
            b.background = outlined(t.surface, t.border, 10)
        }
        pill!!.setTextColor(t.onInk)
        pill!!.background = filled(t.ink, 22)

        swWifi!!.setTextColor(t.text)
        swDocs!!.setTextColor(t.text)
        Paint.tintSwitch(swWifi!!, t)
        Paint.tintSwitch(swDocs!!, t)
    }

    /**
     * The second drawable is the ripple mask; only its shape matters, keeping the ripple inside
     * the rounded corners.
     */
    private fun filled(color: Int, radius: Int) = RippleDrawable(
        ColorStateList.valueOf(0x33000000),
        GradientDrawable().apply { cornerRadius = dpf(radius); setColor(color) },
        GradientDrawable().apply { cornerRadius = dpf(radius); setColor(Color.WHITE) },
    )

    private fun outlined(fill: Int, border: Int, radius: Int) = RippleDrawable(
        ColorStateList.valueOf(0x22808080),
        GradientDrawable().apply { cornerRadius = dpf(radius); setColor(fill); setStroke(dp(1), border) },
        GradientDrawable().apply { cornerRadius = dpf(radius); setColor(Color.WHITE) },
    )

    // --- Mở / đóng --------------------------------------------------------

    fun show() {
        // build() must come first because the following lines dereference the view fields.
        build()
        swWifi!!.isChecked = SyncStore.wifiOnly(act)
        swDocs!!.isChecked = SyncStore.includeDocs(act)
        // Rendering before the scrim becomes visible avoids a frame of stale text.
        render(SyncEngine.state)

        // Sheet đã mở thì viên thuốc rút lui, không hiện chồng lên.
        pill!!.visibility = View.GONE
        scrim!!.visibility = View.VISIBLE
        // Alpha is reset to 0 each time, so the sheet always fades in from transparent.
        scrim!!.alpha = 0f
        scrim!!.animate().alpha(1f).setDuration(160).start()
    }

    fun hide() {
        // Does nothing when not built or already gone, so setOnSyncPage(false) can call it freely.
        if (!built || scrim!!.visibility != View.VISIBLE) return
        // Visibility is set to GONE only after the fade, so the scrim keeps blocking touches
        // during the 140 ms.
        scrim!!.animate().alpha(0f).setDuration(140).withEndAction {
            scrim!!.visibility = View.GONE
            // Còn ở trang đồng bộ thì hiện lại viên thuốc.
            if (pillWanted) pill!!.visibility = View.VISIBLE
        }.start()
    }

    /**
     * Bật/tắt theo việc có đang ở trang đồng bộ hay không.
     */
    fun setOnSyncPage(on: Boolean) {
        // Stored before the early return, so a hide() already fading out will not restore the
        // pill.
        pillWanted = on
        if (!on) {
            // If nothing is built there is no pill or sheet to hide.
            if (built) {
                pill!!.visibility = View.GONE
                hide()
            }
            return
        }
        // Entering the sync page builds the views if needed, since the pill must exist to be
        // shown.
        build()
        // Chỉ hiện khi sheet đang đóng.
        if (!isShown) pill!!.visibility = View.VISIBLE
    }

    /**
     * Only unsubscribes from SyncEngine; the views remain in root and built stays true.
     */
    fun detach() {
        if (!built) return
        SyncEngine.removeListener(listener)
    }

    // --- Render -----------------------------------------------------------

    private fun render(s: SyncEngine.State) {
        if (!built) return
        // These four phases count as running; DONE, ERROR and any other phase count as idle.
        val running = s.phase == SyncEngine.Phase.SCANNING
            || s.phase == SyncEngine.Phase.RUNNING
            || s.phase == SyncEngine.Phase.PAUSED
            || s.phase == SyncEngine.Phase.WAITING_NET

        status!!.text = statusText(s)

        // Ẩn tiến trình khi nghỉ; chưa biết tổng thì để indeterminate.
        if (!running) {
            bar!!.visibility = View.GONE
            // Reset while hidden, so the next run starts in determinate mode unless total is still
            // 0.
            bar!!.isIndeterminate = false
        } else {
            bar!!.visibility = View.VISIBLE
            // A known total shows percent; for example, SCANNING with total 0 gives an
            // indeterminate bar.
            if (s.total > 0) { bar!!.isIndeterminate = false; bar!!.progress = s.percent }
            else bar!!.isIndeterminate = true
        }

        // Đang chạy thì thay nút chính bằng hàng nút phụ.
        primary!!.text = "Đồng bộ ngay"
        primary!!.visibility = if (running) View.GONE else View.VISIBLE
        secondRow!!.visibility = if (running) View.VISIBLE else View.GONE
        // The same button serves both actions and always calls onSyncPauseTap; only its label
        // follows PAUSED.
        btnPause!!.text = if (s.phase == SyncEngine.Phase.PAUSED) "Tiếp tục" else "Tạm dừng"

        val hint = hintText(s)
        note!!.text = hint
        // An empty hint hides both the note and its action button together.
        note!!.visibility = if (hint.isEmpty()) View.GONE else View.VISIBLE
        noteBtn!!.visibility = if (hint.isEmpty()) View.GONE else View.VISIBLE
        // noteAction() reads SyncEngine.state, not the state passed to render.
        noteBtn!!.text = noteAction()
    }

    /**
     * Progress phases show done/total. For example, WAITING_NET with a blank message, done 3 and
     * total 10 gives the wait text followed by "· 3/10".
     */
    private fun statusText(s: SyncEngine.State): String = when (s.phase) {
        SyncEngine.Phase.SCANNING -> "Đang xem máy có gì mới"
        SyncEngine.Phase.WAITING_NET -> "${s.message.ifBlank { "Đang chờ mạng" }} · ${s.done}/${s.total}"
        SyncEngine.Phase.PAUSED -> "Đã tạm dừng · ${s.done}/${s.total}"
        // The folder name is appended only when album is not blank.
        SyncEngine.Phase.RUNNING ->
            "Đã tải lên ${s.done}/${s.total}" + if (s.album.isBlank()) "" else " · thư mục ${s.album}"
        SyncEngine.Phase.DONE -> doneText(s)
        // Idle phases prefer the engine message, then the last run count from SyncStore when
        // lastRunAt is positive, then the never-synced text.
        SyncEngine.Phase.ERROR -> s.message.ifBlank { "Chưa đồng bộ được, thử lại sau" }
        else ->
            if (s.message.isNotBlank()) s.message
            else if (SyncStore.lastRunAt(act) > 0) "Lần trước đã tải lên ${SyncStore.lastRunCount(act)} tệp"
            else "Chưa đồng bộ lần nào"
    }

    private fun doneText(s: SyncEngine.State): String {
        // total 0 means nothing new was found. Otherwise the upload count is always listed, even
        // at 0, and other counts only when positive. For example, uploaded 5, duplicates 2, failed
        // 1 lists three parts.
        if (s.total == 0) return "Kho đã có đủ ảnh và tệp trên máy"
        val parts = mutableListOf("tải lên ${s.uploaded}")
        if (s.duplicates > 0) parts += "có sẵn ${s.duplicates}"
        if (s.skipped > 0) parts += "bỏ qua ${s.skipped}"
        if (s.failed > 0) parts += "lỗi ${s.failed}"
        return "Xong · " + parts.joinToString(", ")
    }

    /** Lời nhắc dưới các tuỳ chọn; rỗng khi không có gì cần nhắc. */
    private fun hintText(s: SyncEngine.State): String = when {
        // The first match wins: sign-in beats every permission hint, and partial media access is
        // checked before missing media access.
        s.needsAuth -> "Cần đăng nhập lại trong app rồi bấm đồng bộ."
        SyncScan.hasPartialMediaPermission(act) ->
            "Máy đang chỉ cho app xem vài ảnh đã chọn. Cấp quyền cho tất cả ảnh và video để đồng bộ đủ."
        !SyncScan.hasMediaPermission(act) ->
            "Cần cho phép app đọc ảnh và video trên máy."
        SyncStore.includeDocs(act) && !SyncScan.hasDocPermission(act) ->
            "Tài liệu trong Tải xuống cần quyền truy cập mọi tệp. Ảnh và video vẫn đồng bộ bình thường."
        else -> ""
    }

    /**
     * Must match the hint chosen in hintText. Sign-in leads to the home page, no media access at
     * all asks for permission, and partial access or a missing document permission falls to
     * settings.
     */
    private fun noteAction(): String = when {
        SyncEngine.state.needsAuth -> "Mở trang chủ"
        !SyncScan.hasMediaPermission(act) && !SyncScan.hasPartialMediaPermission(act) -> "Cấp quyền"
        else -> "Mở cài đặt"
    }
}
