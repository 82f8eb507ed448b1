package tools.ms365.familyphotos

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap

/**
 * Finds what is on the phone: photos and videos from the media store, and with all-files access the
 * documents in Downloads. Files whose key is in the ledger already landed and are left out.
 */
object SyncScan {
    private val DOC_EXT = setOf(
        "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "ods", "odp", "rtf", "txt", "csv", "epub"
    )

    fun scan(ctx: Context, includeDocs: Boolean): List<SyncItem> {
        val out = ArrayList<SyncItem>()
        media(ctx, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, SyncItem.PHOTO, out)
        media(ctx, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, SyncItem.VIDEO, out)
        if (includeDocs && hasDocPermission(ctx)) docs(out)
        val landed = SyncLedger.keys(ctx)
        return out.filter { it.key !in landed }
    }

    private fun media(ctx: Context, table: Uri, kind: Int, out: MutableList<SyncItem>) {
        val cols = arrayOf(
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.MIME_TYPE, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
        )
        ctx.contentResolver.query(table, cols, null, null, null)?.use { c ->
            while (c.moveToNext()) {
                val uri = ContentUris.withAppendedId(table, c.getLong(0))
                out.add(SyncItem(uri.toString(), c.getString(4).orEmpty(), c.getLong(2), kind, uri,
                    c.getString(1).orEmpty(), c.getString(3).orEmpty()))
            }
        }
    }

    /** Documents anywhere under Downloads, each in the album of the folder it lies in. */
    private fun docs(out: MutableList<SyncItem>) {
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        for (f in dir.walkTopDown()) {
            val ext = f.extension.lowercase()
            if (!f.isFile || ext !in DOC_EXT) continue
            val uri = Uri.fromFile(f)
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
            out.add(SyncItem(uri.toString(), f.parentFile?.name.orEmpty(), f.length(), SyncItem.DOCUMENT, uri, f.name, mime))
        }
    }

    fun hasMediaPermission(ctx: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            granted(ctx, Manifest.permission.READ_MEDIA_IMAGES) && granted(ctx, Manifest.permission.READ_MEDIA_VIDEO)
        } else granted(ctx, Manifest.permission.READ_EXTERNAL_STORAGE)

    /** Android 14's "selected photos" access, without access to all of them. */
    fun hasPartialMediaPermission(ctx: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !hasMediaPermission(ctx) &&
            granted(ctx, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)

    /** All-files access, which documents in Downloads need. */
    fun hasDocPermission(ctx: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Environment.isExternalStorageManager()
        else granted(ctx, Manifest.permission.READ_EXTERNAL_STORAGE)

    private fun granted(ctx: Context, permission: String) =
        ctx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}
