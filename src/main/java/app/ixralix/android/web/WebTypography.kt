package app.ixralix.android.web

/**
 * The text-size / zoom part of the WebView setup: standard text layout, a fixed text zoom
 * and pinch zoom without on-screen zoom controls.
 */
public object WebTypography {
    public const val TEXT_ZOOM_PERCENT: Int = 100

    /** Applies the text layout settings via [target]'s text-layout methods only. */
    public fun apply(target: TextLayoutTarget) {
        target.useStandardTextLayout()
        target.setTextZoom(TEXT_ZOOM_PERCENT)
        target.enablePinchZoom()
    }
}
