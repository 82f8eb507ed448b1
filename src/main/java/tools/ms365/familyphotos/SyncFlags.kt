package tools.ms365.familyphotos

import android.content.Context

/**
 * Remembers in shared preferences whether a sync run is in progress.
 */
object SyncFlags {
    private const val PREFS = "family_photos_sync"
    private const val KEY = "run_in_progress"

    /**
     * applicationContext, so any Context reaches the same preferences file.
     */
    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * apply() writes to disk asynchronously, but wasRunning() sees the new value at once.
     */
    fun setRunning(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean(KEY, v).apply()
    /**
     * False when the flag was never written.
     */
    fun wasRunning(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY, false)
}
