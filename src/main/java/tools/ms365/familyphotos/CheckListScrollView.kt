package tools.ms365.familyphotos

import android.app.Activity
import android.view.View
import android.widget.ScrollView

// Caps the measured height (AT_MOST maxH) so a long list becomes a scrollable
// box and the buttons below stay visible.
internal class CheckListScrollView(private val maxH: Int, a: Activity) : ScrollView(a) {
    /**
     * Ignores the parent's height spec, so the cap holds even when the parent offers more room.
     */
    override fun onMeasure(w: Int, h: Int) =
        super.onMeasure(w, View.MeasureSpec.makeMeasureSpec(maxH, View.MeasureSpec.AT_MOST))
}
