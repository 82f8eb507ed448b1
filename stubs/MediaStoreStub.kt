/*
 * Serves a folder's photos and videos as media-store rows and files, looked up by id.
 */
package tools.ms365.familyphotos.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException

/**
 * Stand-in for the phone's media store (authority "media"), which Robolectric does not have: a
 * ContentProvider over a folder of files whose subfolders are the phone's folders. It answers the
 * images and video queries that SyncScan makes and opens each file by its id.
 */
class MediaStoreStub(private val dir: File) : ContentProvider() {
    private val images = setOf("jpg", "jpeg", "png", "gif", "webp", "heic")
    private val videos = setOf("mp4", "mov", "3gp", "mkv", "webm")

    /** Every photo and video in the folder; a file's id is its place in this list, from 1. */
    private fun files() = dir.walkTopDown().filter { it.isFile && it.extension.lowercase() in images + videos }
        .sortedBy { it.path }.toList()

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val wanted = if (uri.pathSegments.getOrNull(1) == "video") videos else images
        // A null projection gives only _ID here, not all columns as in MediaStore, and the
        // selection, its arguments and the sort order are ignored.
        val cols = projection ?: arrayOf(MediaStore.MediaColumns._ID)
        val c = MatrixCursor(cols)
        files().forEachIndexed { i, f ->
            val ext = f.extension.lowercase()
            if (ext !in wanted) return@forEachIndexed
            c.addRow(cols.map { col ->
                when (col) {
                    MediaStore.MediaColumns._ID -> i + 1L
                    MediaStore.MediaColumns.DISPLAY_NAME -> f.name
                    MediaStore.MediaColumns.SIZE -> f.length()
                    // The type comes from the extension, so mov gives video/mov, where MediaStore
                    // gives video/quicktime.
                    MediaStore.MediaColumns.MIME_TYPE -> (if (ext in videos) "video/" else "image/") + ext.replace("jpg", "jpeg")
                    MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME -> f.parentFile?.name
                    else -> null
                }
            })
        }
        return c
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val f = files().getOrNull(ContentUris.parseId(uri).toInt() - 1) ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
