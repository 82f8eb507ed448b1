package tools.ms365.familyphotos

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import androidx.appcompat.widget.SwitchCompat

/** Drawable helpers: rounded surfaces, 1dp borders, soft ripples. */
object Paint {
    /**
     * Truncates toward zero. At density 2.75, dp(1) is 2 px and dp(3) is 8 px.
     */
    fun dp(ctx: Context, v: Int) = (v * ctx.resources.displayMetrics.density).toInt()
    /**
     * Unrounded variant for radii. At density 2.75, dpf(18) is 49.5f.
     */
    fun dpf(ctx: Context, v: Int) = v * ctx.resources.displayMetrics.density

    fun filled(ctx: Context, color: Int, radius: Int): RippleDrawable {
        val body = GradientDrawable().apply { cornerRadius = dpf(ctx, radius); setColor(color) }
        // ripple over a white mask clipped to the body shape
        val mask = GradientDrawable().apply { cornerRadius = dpf(ctx, radius); setColor(Color.WHITE) }
        // 0x33000000 is black at alpha 0x33, about 20% opacity.
        return RippleDrawable(ColorStateList.valueOf(0x33000000), body, mask)
    }

    fun outlined(ctx: Context, fill: Int, border: Int, radius: Int): RippleDrawable {
        val body = GradientDrawable().apply {
            cornerRadius = dpf(ctx, radius); setColor(fill); setStroke(dp(ctx, 1), border)
        }
        val mask = GradientDrawable().apply { cornerRadius = dpf(ctx, radius); setColor(Color.WHITE) }
        // Gray ripple at alpha 0x22, about 13%, lighter than the filled one.
        return RippleDrawable(ColorStateList.valueOf(0x22808080), body, mask)
    }

    /**
     * Theme a SwitchCompat from scratch: the tints are cleared and both track and
     * thumb are replaced by StateListDrawables keyed on android:state_checked.
     * The thumb is a circle inset inside the track's height.
     */
    fun tintSwitch(sw: SwitchCompat, t: Tokens) {
        val ctx = sw.context
        // d is the thumb diameter: track height minus the inset on both sides. At density 2.0,
        // h=52, p=6, d=40 px.
        val w = dp(ctx, 44); val h = dp(ctx, 26); val p = dp(ctx, 3); val d = h - p * 2
        fun track(color: Int) = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE; cornerRadius = h / 2f; setColor(color); setSize(w, h)
        }
        val trackSl = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_checked), track(t.accentTrack))
            // The empty state set matches every state, and StateListDrawable takes the first
            // match, so it must come after the checked entry.
            addState(intArrayOf(), track(if (t.dark) 0xFF3A4260.toInt() else 0xFFDDD6C7.toInt()))
        }
        fun thumb(color: Int) = LayerDrawable(arrayOf<Drawable>(
            GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color); setSize(d, d) }
        )).apply { setLayerInset(0, p, p, p, p) }   // inset = thumb margin inside the track
        val thumbSl = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_checked), thumb(t.accent))
            addState(intArrayOf(), thumb(if (t.dark) 0xFF9AA0B4.toInt() else Color.WHITE))
        }
        // Tints are cleared so they don't recolor the custom drawables.
        sw.trackTintList = null
        sw.thumbTintList = null
        sw.trackDrawable = trackSl
        sw.thumbDrawable = thumbSl
        sw.switchMinWidth = w
        sw.thumbTextPadding = 0
        sw.switchPadding = dp(ctx, 8)
        sw.background = null
        // Apply the current checked state now, and skip the transition animation for the initial
        // state.
        sw.refreshDrawableState()
        sw.jumpDrawablesToCurrentState()
    }
}
