package tools.ms365.familyphotos

import android.net.Uri

/**
 * One file on the phone to send. [key] is its stable id and ledger key, [album] the folder it lies in
 * (the cloud album of the same name), [kind] one of [PHOTO], [VIDEO], [DOCUMENT]; [uri], [name] and
 * [mime] are what SyncApi reads and names it by.
 */
data class SyncItem(
    val key: String,
    val album: String,
    val size: Long,
    val kind: Int,
    val uri: Uri,
    val name: String,
    val mime: String,
) {
    companion object {
        const val PHOTO = 0
        const val VIDEO = 1
        const val DOCUMENT = 2
    }
}
