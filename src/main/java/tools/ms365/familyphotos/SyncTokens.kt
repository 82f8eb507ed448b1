package tools.ms365.familyphotos

import android.content.Context

/**
 * The signed-in web app's token, which it hands over through the bridge, kept in shared preferences.
 */
object SyncTokens {
    private const val PREFS = "family_photos_auth"
    private const val KEY = "token"

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Null when not signed in.
     */
    fun token(ctx: Context): String? = prefs(ctx).getString(KEY, null)

    /**
     * From the web app: an empty token means it signed out.
     */
    fun set(ctx: Context, token: String?) {
        if (token.isNullOrEmpty()) invalidate(ctx) else prefs(ctx).edit().putString(KEY, token).apply()
    }

    fun invalidate(ctx: Context) = prefs(ctx).edit().remove(KEY).apply()
}
