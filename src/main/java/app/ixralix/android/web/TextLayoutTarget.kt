package app.ixralix.android.web

/** The text-size / zoom slice of the WebView settings. */
public interface TextLayoutTarget {
    fun useStandardTextLayout()

    fun setTextZoom(percent: Int)

    fun enablePinchZoom()
}
