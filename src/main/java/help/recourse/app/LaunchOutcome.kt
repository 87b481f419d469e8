package help.recourse.app

/** How [AppLauncher.openBlankScreen] reached the blank screen. */
sealed class LaunchOutcome {
    object Direct : LaunchOutcome()
    object ViaNotification : LaunchOutcome()
    class Failed(val message: String) : LaunchOutcome()
}
