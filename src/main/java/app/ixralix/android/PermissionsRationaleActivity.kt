/*
 * Shows the permissions rationale as padded, scrollable text.
 */
package app.ixralix.android

import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class PermissionsRationaleActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Converts 20 dp to pixels, so 40 px at density 2.0.
        val pad = (20 * resources.displayMetrics.density).toInt()
        val text =
            TextView(this).apply {
                setPadding(pad, pad, pad, pad)
                textSize = 16f
                setTextColor(0xFF0B2559.toInt())
                // The title and body are both formatted with the env_name string.
                this.text = "${getString(R.string.rationale_title, getString(R.string.env_name))}\n\n${getString(R.string.rationale_body, getString(R.string.env_name))}"
            }
        setContentView(ScrollView(this).apply { addView(text) })
    }
}
