package tools.ms365.familyphotos

import android.content.Context
import android.content.SharedPreferences

/**
 * Persistent resume store: key -> upload id, kept in shared preferences so an interrupted
 * upload can be continued later instead of being started again.
 *
 * Bounded: once MAX entries are stored, adding a new key clears the whole store first.
 * All failures are swallowed.
 */
object ChunkResume {
    private const val PREFS = "family_photos_chunks"
    private const val MAX = 200

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Null means no stored id or a failed read; either way the upload starts fresh.
     */
    fun get(ctx: Context, key: String): String? =
        runCatching { prefs(ctx).getString(key, null) }.getOrNull()

    fun put(ctx: Context, key: String, uploadId: String) {
        runCatching {
            val p = prefs(ctx)
            // Overwriting a stored key never triggers the wipe; only a new key arriving with MAX
            // entries present clears everything first.
            if (p.all.size >= MAX && !p.contains(key)) p.edit().clear().apply()
            p.edit().putString(key, uploadId).apply()
        }
    }

    fun clear(ctx: Context, key: String) {
        runCatching { prefs(ctx).edit().remove(key).apply() }
    }
}
