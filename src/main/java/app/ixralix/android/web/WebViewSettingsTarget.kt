package app.ixralix.android.web

/**
 * The full settings surface [WebViewConfigurator] drives, abstracted from
 * `android.webkit.WebSettings` so it can be replaced by a fake.
 */
public interface WebViewSettingsTarget : TextLayoutTarget {
    fun enableJavaScript()

    fun enableDomStorage()

    fun disableFileAndContentAccess()

    fun disableMultipleWindows()

    fun setUserAgent(userAgent: String)
}
