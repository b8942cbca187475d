package app.ixralix.android.health

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/** Real [SystemActions] for Android: starts the Health Connect screens. */
class AndroidSystemActions(private val context: Context) : SystemActions {

    /**
     * The androidx action comes first, then the platform action; false if neither resolves.
     */
    override fun openHealthConnectSettings(): Boolean = startFirstResolvable(
        Intent("androidx.health.ACTION_HEALTH_CONNECT_SETTINGS"),
        Intent("android.health.connect.action.HEALTH_HOME_SETTINGS"),
    )

    /**
     * The first intent is pinned to the Play Store package; without it, the web page URL is tried
     * next.
     */
    override fun openHealthConnectInstall(): Boolean = startFirstResolvable(
        // Play Store deep link to the Health Connect onboarding page, then the web store page.
        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$HEALTH_CONNECT_PACKAGE&url=healthconnect%3A%2F%2Fonboarding"))
            .setPackage("com.android.vending"),
        Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$HEALTH_CONNECT_PACKAGE")),
    )

    /** Tries each intent in order; swallows ActivityNotFoundException and moves on. */
    private fun startFirstResolvable(vararg intents: Intent): Boolean {
        for (intent in intents) {
            try {
                // NEW_TASK so this also works from a non-Activity context.
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return true
            } catch (_: ActivityNotFoundException) {
                // try the next option
            }
        }
        // Reached only when every intent threw ActivityNotFoundException; other exceptions
        // propagate.
        return false
    }

    companion object {
        const val HEALTH_CONNECT_PACKAGE = "com.google.android.apps.healthdata"
    }
}
