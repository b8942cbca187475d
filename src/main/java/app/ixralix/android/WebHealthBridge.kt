package app.ixralix.android

import android.webkit.JavascriptInterface

import androidx.lifecycle.lifecycleScope

import app.ixralix.android.health.HealthBridge
import app.ixralix.android.health.HealthConnectGateway
import app.ixralix.android.health.PermissionRequester
import app.ixralix.android.web.OriginPolicy

import kotlinx.coroutines.launch

import org.json.JSONObject

import java.time.Clock

/**
 * The page's access to Health Connect, as the JavaScript object `window.IxralixHealth` ([NAME]): the page sends a
 * [HealthBridge] request (JSON text) with `IxralixHealth.postMessage(request)`, and gets the answer as JSON text
 * through `window.onIxralixHealth(answer)` ([CALLBACK]). Only a page on the web app's origin is answered.
 */
class WebHealthBridge(private val activity: MainActivity) {
    private val bridge =
        HealthBridge(
            HealthConnectGateway(activity),
            object : PermissionRequester {
                override suspend fun request(permissions: Set<String>) = activity.requestHealthPermissions(permissions)
            },
            activity.services.systemActions,
            Clock.systemDefaultZone(),
        )

    /** Called by the page on a background thread; the request is handled on the main thread. */
    @JavascriptInterface
    fun postMessage(request: String) {
        activity.lifecycleScope.launch {
            if (!onOrigin()) return@launch
            val answer = bridge.handle(request)
            // The page may have left the origin while the request ran (e.g. during the permission screen).
            if (onOrigin()) activity.webView.evaluateJavascript("window.$CALLBACK(${JSONObject.quote(answer)})", null)
        }
    }

    private fun onOrigin() = OriginPolicy.isSameOrigin(activity.webView.url, BuildConfig.IXRALIX_BASE_URL)

    companion object {
        const val NAME = "IxralixHealth"
        private const val CALLBACK = "onIxralixHealth"
    }
}
