package tools.ms365.familyphotos

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.SwitchCompat

/**
 * Bottom sheet over a full-screen scrim. Build content with the fluent methods,
 * then show() to present and close()/dismiss() to hide.
 *
 * A cancelable sheet is dismissed by a tap on the scrim or by back. With
 * cancelable(false) the scrim and back do nothing, so it can only be closed
 * from code (close()/dismiss()).
 * Only the topmost sheet in the stack reacts to back.
 */
class Sheet(
    private val act: Activity,
    private val root: FrameLayout,
    dark: Boolean,
) {
    private val t = Tokens(dark)
    /**
     * Holds col. It is added to root only by show().
     */
    private val scrim = FrameLayout(act)
    private val col = LinearLayout(act)
    private var cancelable = true
    var isShown = false
        private set
    private var onDismiss: (() -> Unit)? = null
    private var bar: ProgressBar? = null
    private var pct: TextView? = null
    private var bodyView: TextView? = null
    private var rows: LinearLayout? = null   // container for check() rows
    private var primaryBtn: TextView? = null // the filled button, for setPrimaryLabel
    /**
     * Set by close() and never cleared, so later close() or dismiss() calls on this instance
     * return at once.
     */
    private var dismissed = false

    private fun dp(v: Int) = Paint.dp(act, v)
    private fun dpf(v: Int) = Paint.dpf(act, v)

    init {
        scrim.setBackgroundColor(t.scrim)
        scrim.isClickable = true            // swallow touches so nothing behind reacts
        scrim.isFocusable = true
        // A non-cancelable sheet still swallows the tap.
        scrim.setOnClickListener { if (cancelable) dismiss() }

        col.orientation = LinearLayout.VERTICAL
        col.isClickable = true              // taps inside the sheet don't fall through
        col.setPadding(dp(20), dp(10), dp(20), dp(20))
        col.background = GradientDrawable().apply {
            // x/y radius pairs for top-left, top-right, bottom-right, bottom-left. Only the top
            // corners are rounded.
            cornerRadii = floatArrayOf(dpf(18), dpf(18), dpf(18), dpf(18), 0f, 0f, 0f, 0f)
            setColor(t.surface); setStroke(dp(1), t.border)
        }
        // drag handle
        col.addView(View(act).apply {
            background = GradientDrawable().apply { cornerRadius = dpf(2); setColor(t.border) }
        }, LinearLayout.LayoutParams(dp(40), dp(4)).apply {
            gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = dp(14)
        })

        scrim.addView(col, FrameLayout.LayoutParams(match(), wrap(), Gravity.BOTTOM))
    }

    private fun row() = LinearLayout.LayoutParams(match(), wrap())
    private fun match() = ViewGroup.LayoutParams.MATCH_PARENT
    private fun wrap() = ViewGroup.LayoutParams.WRAP_CONTENT

    // ---- content ----
    fun title(s: String): Sheet = apply {
        col.addView(TextView(act).apply {
            text = s; textSize = 18f; setTextColor(t.text)
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }, row())
    }

    fun body(s: String): Sheet = apply {
        // Blank text adds no view and leaves bodyView unset, so setBody() then does nothing.
        if (s.isBlank()) return@apply
        val tv = TextView(act).apply {
            text = s; textSize = 14f; setTextColor(t.muted)
            setLineSpacing(0f, 1.3f)
        }
        col.addView(tv, row().apply { topMargin = dp(6) })
        bodyView = tv
    }

    /**
     * Updates the view from the latest non-blank body() call. Does nothing if there is none.
     */
    fun setBody(s: String) { bodyView?.text = s }

    fun progress(): Sheet = apply {
        val bar = ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal).apply {
            // Stays indeterminate until setProgress() gets a non-negative percent.
            max = 100; isIndeterminate = true
            progressTintList = ColorStateList.valueOf(t.ink)
            progressBackgroundTintList = ColorStateList.valueOf(t.bg2)
            indeterminateTintList = ColorStateList.valueOf(t.accent)
        }
        col.addView(bar, LinearLayout.LayoutParams(match(), dp(6)).apply { topMargin = dp(16) })
        val pct = TextView(act).apply { textSize = 13f; setTextColor(t.muted) }
        col.addView(pct, row().apply { topMargin = dp(8) })
        this.bar = bar; this.pct = pct
    }

    fun setProgress(percent: Int, label: String) {
        // A negative percent leaves the bar as it is and only updates the label. Once determinate,
        // the bar never returns to indeterminate.
        bar?.let { if (percent >= 0) { it.isIndeterminate = false; it.progress = percent } }
        pct?.text = label
    }

    /** A settings switch with a label + optional note. Reports changes via [onChange]. */
    fun switchRow(label: String, note: String, checked: Boolean, onChange: (Boolean) -> Unit): Sheet = apply {
        val box = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        box.addView(SwitchCompat(act).apply {
            text = label; textSize = 15f
            setTextColor(t.text); isChecked = checked
            // isChecked is set before the listener is attached, so the initial value never reaches
            // onChange.
            Paint.tintSwitch(this, t)
            setOnCheckedChangeListener { _, on -> onChange(on) }
        }, row())
        if (note.isNotBlank()) {
            box.addView(TextView(act).apply {
                text = note; textSize = 13f; setTextColor(t.muted); setLineSpacing(0f, 1.25f)
            }, row().apply { topMargin = dp(2) })
        }
        col.addView(box, row().apply { topMargin = dp(16) })
    }

    /**
     * A scrollable, height-capped list (42% of the screen height) that check()
     * fills with checkbox rows.
     */
    fun checkList(): Sheet = apply {
        // The cap is in px. On a 2000 px tall screen the list is at most 840 px.
        val cap = (act.resources.displayMetrics.heightPixels * 0.42f).toInt()
        val sv = CheckListScrollView(cap, act)
        val list = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        sv.addView(list, LinearLayout.LayoutParams(match(), wrap()))
        col.addView(sv, row().apply { topMargin = dp(10) })
        // Later check() calls fill the most recently added list.
        rows = list
    }

    /** One checkbox row inside a checkList: [label] with [count] shown at the end.
     *  Does nothing if checkList() hasn't been called. */
    fun check(label: String, count: Int, checked: Boolean, onChange: (Boolean) -> Unit): Sheet = apply {
        val container = rows ?: return@apply
        val row = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        row.addView(AppCompatCheckBox(act).apply {
            text = label; textSize = 15f
            setTextColor(t.text); isChecked = checked
            buttonTintList = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(t.accent, t.muted))
            // Attached after isChecked, so the initial state isn't reported.
            setOnCheckedChangeListener { _, on -> onChange(on) }
        }, LinearLayout.LayoutParams(0, wrap(), 1f))   // checkbox takes the remaining width
        row.addView(TextView(act).apply {
            text = count.toString(); textSize = 14f; setTextColor(t.muted)
        }, LinearLayout.LayoutParams(wrap(), wrap()))
        container.addView(row, LinearLayout.LayoutParams(match(), wrap()).apply { topMargin = dp(2) })
    }

    /** Update the primary button's label. */
    fun setPrimaryLabel(s: String) { primaryBtn?.text = s }

    fun primary(label: String, onTap: () -> Unit): Sheet =
        button(label, primary = true, onTap)

    fun secondary(label: String, onTap: () -> Unit): Sheet =
        button(label, primary = false, onTap)

    private fun button(label: String, primary: Boolean, onTap: () -> Unit): Sheet = apply {
        val b = TextView(act).apply {
            text = label; gravity = Gravity.CENTER; textSize = 15f
            isAllCaps = false
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            isClickable = true; isFocusable = true
            if (primary) { setTextColor(t.onInk); background = Paint.filled(act, t.ink, 10) }
            else { setTextColor(t.text2); background = Paint.outlined(act, t.surface, t.border, 10) }
            setOnClickListener { onTap() }
        }
        col.addView(b, LinearLayout.LayoutParams(match(), dp(46)).apply { topMargin = dp(10) })
        if (primary) primaryBtn = b
    }

    // ---- lifecycle ----
    fun cancelable(v: Boolean): Sheet = apply { cancelable = v }

    fun onDismiss(f: () -> Unit): Sheet = apply { onDismiss = f }

    fun show(): Sheet {
        // A repeated show() is ignored, so the scrim is never added twice.
        if (isShown) return this
        isShown = true
        // Stack order is show order, and handleBack() acts on the last one.
        stack.add(this)
        root.addView(scrim, FrameLayout.LayoutParams(match(), match()))
        // quick fade-in
        scrim.alpha = 0f
        scrim.animate().alpha(1f).setDuration(150).start()
        return this
    }

    /** Close without firing the dismiss callback. Use for programmatic close. */
    fun close() {
        if (!isShown || dismissed) return
        dismissed = true
        isShown = false
        // Removed from the stack at once, so back already goes to the sheet beneath during the
        // fade-out.
        stack.remove(this)
        scrim.animate().alpha(0f).setDuration(130).withEndAction {
            try { root.removeView(scrim) } catch (_: Exception) {}
        }.start()
    }

    /** Close AND fire the onDismiss callback (for backdrop tap / back). */
    fun dismiss() {
        if (!isShown || dismissed) return
        // Read before close() and invoked after it, so the callback sees isShown false and the
        // sheet off the stack.
        val cb = onDismiss
        close()
        cb?.invoke()
    }

    companion object {
        /**
         * Shared by every Sheet instance in the process.
         */
        private val stack = ArrayList<Sheet>()

        /** Called from the activity's back handler. Returns true if a sheet consumed it. */
        fun handleBack(): Boolean {
            val top = stack.lastOrNull() ?: return false
            if (top.cancelable) top.dismiss()   // non-cancelable sheets ignore back
            // Returns true even when the top sheet is non-cancelable, so back never falls through
            // to the activity while a sheet is up.
            return true                          // consume either way — a sheet is up
        }

        /**
         * Only empties the stack. Shown sheets keep their scrim on screen and isShown stays true.
         */
        fun clear() { stack.clear() }
    }
}
