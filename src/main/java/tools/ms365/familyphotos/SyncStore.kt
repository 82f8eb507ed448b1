package tools.ms365.familyphotos

import android.content.Context

/**
 * Sync settings and the record of the last run, in shared preferences.
 */
object SyncStore {
    private const val PREFS = "family_photos_settings"

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun wifiOnly(ctx: Context): Boolean = prefs(ctx).getBoolean("wifi_only", false)
    fun setWifiOnly(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean("wifi_only", v).apply()

    fun includeDocs(ctx: Context): Boolean = prefs(ctx).getBoolean("include_docs", false)
    fun setIncludeDocs(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean("include_docs", v).apply()

    /**
     * A folder is sent until the user turns it off in the folder picker.
     */
    fun albumEnabled(ctx: Context, album: String): Boolean = prefs(ctx).getBoolean("album:$album", true)
    fun setAlbumEnabled(ctx: Context, album: String, v: Boolean) =
        prefs(ctx).edit().putBoolean("album:$album", v).apply()

    fun markRunDone(ctx: Context, uploaded: Int) = prefs(ctx).edit()
        .putLong("last_run_at", System.currentTimeMillis()).putInt("last_run_count", uploaded).apply()

    /**
     * 0 when no run has finished yet.
     */
    fun lastRunAt(ctx: Context): Long = prefs(ctx).getLong("last_run_at", 0L)
    fun lastRunCount(ctx: Context): Int = prefs(ctx).getInt("last_run_count", 0)
}
