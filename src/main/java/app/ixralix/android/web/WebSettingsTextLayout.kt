/*
 * Maps each TextLayoutTarget call onto WebSettings properties, which WebTypography calls in order.
 */
package app.ixralix.android.web

import android.webkit.WebSettings

/** [TextLayoutTarget] implementation backed by a real [WebSettings]. */
public class WebSettingsTextLayout(private val settings: WebSettings) : TextLayoutTarget {
    override fun useStandardTextLayout() {
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
    }

    override fun setTextZoom(percent: Int) {
        settings.textZoom = percent
    }

    override fun enablePinchZoom() {
        settings.setSupportZoom(true)
        settings.builtInZoomControls = true
        // Built-in zoom stays on for pinch gestures while the on-screen zoom buttons stay hidden.
        @Suppress("DEPRECATION")
        settings.displayZoomControls = false
    }
}
