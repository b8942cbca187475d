/*
 * Stacks a spinner, a title, a body text and one button in a centered vertical column on a white
 * full-screen frame, and `render` shows or hides each of them for the `RecoveryView` it is given.
 * The overlay decides nothing: every button tap goes to the `onAction` lambda passed in at
 * construction. Sizes are given in dp and converted with the screen density. Because these are
 * Android views, `render` must run on the UI thread.
 */
package app.ixralix.android.web

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import app.ixralix.android.R

/**
 * Full-screen plate over the WebView for main-frame load recovery: a progress
 * state while retrying, then a message with a single action button. Opaque and
 * `GONE` by default, so it costs nothing on the happy path.
 */
class RecoveryOverlay(context: Context, private val onAction: () -> Unit) : FrameLayout(context) {

    // Brand colors, inlined.
    private val progress = ProgressBar(context).apply {
        isIndeterminate = true
        indeterminateTintList = ColorStateList.valueOf(ORANGE_500)
    }

    private val title = TextView(context).apply {
        setTextColor(NAVY_700)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
        // Passing the current typeface keeps its font family and only adds bold.
        setTypeface(typeface, Typeface.BOLD)
        gravity = Gravity.CENTER
    }

    private val body = TextView(context).apply {
        setTextColor(GREY_600)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        // Adds no fixed extra spacing and multiplies line height by 1.25, so 16sp text gets lines
        // about 20sp apart.
        setLineSpacing(0f, 1.25f)
        gravity = Gravity.CENTER
    }

    private val button = Button(context).apply {
        // A filled pill button, so the screen's one action reads as a control.
        isAllCaps = false
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        setTypeface(typeface, Typeface.BOLD)
        // TextView and View each keep their own minimum height, so both are set to keep the touch
        // target at least 48dp tall.
        minHeight = dp(48)
        minimumHeight = dp(48)
        setPadding(dp(24), dp(12), dp(24), dp(12))
        background = GradientDrawable().apply {
            setColor(ORANGE_500)
            // A radius far larger than half the button's height turns both ends into full
            // semicircles.
            cornerRadius = dp(999).toFloat()
        }
        // Removes the theme's press animation, so the flat pill shows no elevation change when
        // touched.
        stateListAnimator = null
        setOnClickListener { onAction() }
    }

    init {
        visibility = GONE
        setBackgroundColor(Color.WHITE)
        // While the overlay is visible it takes touches and focus, so they don't pass through to
        // the WebView underneath.
        isClickable = true
        isFocusable = true

        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(24), dp(24), dp(24), dp(24))
            // Announce the retrying/failed transitions to screen readers.
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        column.addView(
            progress,
            LinearLayout.LayoutParams(dp(40), dp(40)).apply { bottomMargin = dp(16) }
        )
        column.addView(
            title,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(8) }
        )
        column.addView(
            body,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(24) }
        )
        column.addView(
            button,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        // The column is only as tall as its content and is centered in the frame, so the group
        // sits in the middle of the screen.
        addView(
            column,
            LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
        )
    }

    /** Apply the controller's decision to what the user sees. */
    fun render(view: RecoveryView) {
        when (view) {
            // HIDDEN leaves the child views as they are. Each visible state sets all four children
            // itself, so nothing from an earlier state shows through.
            RecoveryView.HIDDEN -> visibility = GONE
            RecoveryView.RETRYING -> {
                progress.visibility = VISIBLE
                title.setText(R.string.recovery_retrying)
                // While retrying, an earlier failure message and its button are hidden, so the
                // button can't be tapped during a load.
                body.visibility = GONE
                button.visibility = GONE
                visibility = VISIBLE
            }
            RecoveryView.FAILED -> {
                progress.visibility = GONE
                title.setText(R.string.recovery_title)
                body.setText(R.string.recovery_body)
                body.visibility = VISIBLE
                button.setText(R.string.recovery_retry)
                button.visibility = VISIBLE
                visibility = VISIBLE
            }
            RecoveryView.ACTION_NOT_REPEATED -> {
                progress.visibility = GONE
                title.setText(R.string.recovery_title)
                body.setText(R.string.recovery_action_body)
                body.visibility = VISIBLE
                // Only the label changes. The tap still goes to the same `onAction`, so the caller
                // decides what it does in this state.
                button.setText(R.string.recovery_entry)
                button.visibility = VISIBLE
                visibility = VISIBLE
            }
        }
    }

    /**
     * Truncates toward zero. For example, at density 2.75, 48dp becomes 132px and 999dp becomes
     * 2747px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private companion object {
        val NAVY_700 = Color.parseColor("#0F2E6B")
        val GREY_600 = Color.parseColor("#51607A")
        val ORANGE_500 = Color.parseColor("#F26A1B")
    }
}
