/*
 * Adapts a WebSettings to WebViewSettingsTarget: each call writes one or two settings directly,
 * and text-layout calls are delegated to a WebSettingsTextLayout that wraps the same settings
 * object.
 */
package app.ixralix.android.web

import android.webkit.WebSettings

/**
 * Adapter that applies [WebViewSettingsTarget] calls to a real [WebSettings]; the text-layout
 * methods are delegated to [WebSettingsTextLayout].
 */
class WebSettingsTarget(private val settings: WebSettings) :
    WebViewSettingsTarget,
    TextLayoutTarget by WebSettingsTextLayout(settings) {
    override fun enableJavaScript() {
        settings.javaScriptEnabled = true
    }

    override fun enableDomStorage() {
        settings.domStorageEnabled = true
    }

    override fun disableFileAndContentAccess() {
        // This single call switches off both file access and content access.
        settings.allowFileAccess = false
        settings.allowContentAccess = false
    }

    override fun disableMultipleWindows() {
        settings.setSupportMultipleWindows(false)
    }

    override fun setUserAgent(userAgent: String) {
        settings.userAgentString = userAgent
    }
}
