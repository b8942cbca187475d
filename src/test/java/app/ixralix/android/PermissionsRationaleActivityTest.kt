/*
 * Checks that both intents Health Connect uses to ask for a permission rationale resolve, within
 * this package, to PermissionsRationaleActivity. It also checks that the activity shows a single
 * text: the title and the body, each formatted with env_name, separated by a blank line.
 */
package app.ixralix.android

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PermissionsRationaleActivityTest {
    @Test
    fun healthConnectsRationaleIntentShowsTitleAndBodyWithTheEnvNames() {
        val app = RuntimeEnvironment.getApplication()
        for (intent in listOf(
            Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE"),
            Intent("android.intent.action.VIEW_PERMISSION_USAGE").addCategory("android.intent.category.HEALTH_PERMISSIONS"),
        )) {
            // setPackage limits resolution to this app. targetActivity is set when the manifest
            // entry is an activity-alias, so either an alias or the activity itself passes.
            val target = app.packageManager.resolveActivity(intent.setPackage(app.packageName), 0)!!.activityInfo
            assertEquals(PermissionsRationaleActivity::class.java.name, target.targetActivity ?: target.name)
        }
        val activity = Robolectric.buildActivity(PermissionsRationaleActivity::class.java).setup().get()
        val expected = app.getString(R.string.rationale_title, app.getString(R.string.env_name)) + "\n\n" +
            app.getString(R.string.rationale_body, app.getString(R.string.env_name))
        // Exactly one visible text is expected, so title and body must be one view and not two.
        assertEquals(listOf(expected), shownTexts(activity.findViewById(android.R.id.content)!!))
    }
}
