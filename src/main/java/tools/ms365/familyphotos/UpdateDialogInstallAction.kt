package tools.ms365.familyphotos

internal class UpdateDialogInstallAction(
    private val sheet: Sheet,
    private val activity: MainActivity,
    private val dlUrl: String,
    private val verName: String,
) : () -> Unit {
    override fun invoke() {
        // Closes first, without firing onDismiss, then starts the update.
        sheet.close()
        activity.startInAppUpdate(dlUrl, verName)
    }
}
