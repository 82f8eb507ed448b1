package tools.ms365.familyphotos

internal class UpdateDialogSnoozeAction(
    private val sheet: Sheet,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        // close() rather than dismiss(), so onDismiss never runs here.
        sheet.close()
        activity.snoozeUpdate()
    }
}
