package app.ixralix.android.web

import android.webkit.WebSettings

/** Shared one-time [WebSettings] setup for the [android.webkit.WebView]. */
public object WebViewConfigurator {
    /**
     * Applies every setting to an abstract [WebViewSettingsTarget]: JavaScript, DOM storage,
     * file/content access, multiple windows, [userAgent] and [WebTypography]'s text layout.
     */
    public fun configure(
        target: WebViewSettingsTarget,
        userAgent: String,
    ) {
        target.enableJavaScript()
        target.enableDomStorage()
        target.disableFileAndContentAccess()
        target.disableMultipleWindows()
        target.setUserAgent(userAgent)
        WebTypography.apply(target)
    }

    /** Wraps a real [WebSettings] in a [WebSettingsTarget] and applies [configure] to it. */
    public fun configure(
        settings: WebSettings,
        userAgent: String,
    ) {
        configure(WebSettingsTarget(settings), userAgent)
    }

    /**
     * Builds the `User-Agent`: the default one plus a `IxralixAndroid/…` version marker and,
     * only when [connectionId] is not null, a `IxralixLink/…` marker.
     */
    public fun userAgent(
        defaultUserAgent: String,
        versionName: String,
        connectionId: String?,
    ): String {
        val linkMarker = if (connectionId != null) " IxralixLink/$connectionId" else ""
        return "$defaultUserAgent IxralixAndroid/$versionName$linkMarker"
    }
}
