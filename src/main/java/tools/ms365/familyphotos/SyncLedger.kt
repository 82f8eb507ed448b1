package tools.ms365.familyphotos

import android.content.Context
import java.io.File

/**
 * The keys of the files that already landed on the server, one a line in a file of the app's own,
 * so a later scan leaves them out. Upload threads add to it at the same time, hence the locks.
 */
object SyncLedger {
    private const val FILE = "family_photos_synced.txt"

    private fun file(ctx: Context) = File(ctx.applicationContext.filesDir, FILE)

    @Synchronized
    fun add(ctx: Context, key: String) = file(ctx).appendText(key + "\n")

    @Synchronized
    fun keys(ctx: Context): Set<String> = file(ctx).let { if (it.exists()) it.readLines().toHashSet() else emptySet() }

    @Synchronized
    fun reset(ctx: Context) { file(ctx).delete() }
}
