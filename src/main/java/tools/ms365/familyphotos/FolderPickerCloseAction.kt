package tools.ms365.familyphotos

/**
 * Closes without the onDismiss callback, since close() skips it.
 */
internal class FolderPickerCloseAction(private val sheet: Sheet) : () -> Unit {
    override fun invoke() = sheet.close()
}
