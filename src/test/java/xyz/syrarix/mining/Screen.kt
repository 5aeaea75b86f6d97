/*
 * Wraps a launched MainActivity for the tests. Each query reads a child of the activity's column
 * by fixed position, and each action idles the main looper until the text it affects has moved on.
 * Construction waits until the status no longer says Conectando, so callers start from a settled
 * first screen.
 */
package xyz.syrarix.mining

import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** MainActivity launched as the system does, read through the views it adds to its column, in order. */
class Screen {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * The column is the first child of the content view's first child; every index below depends
     * on that layout.
     */
    private val column = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup

    private fun text(index: Int) = (column.getChildAt(index) as TextView).text.toString()
    val wallet get() = text(2)
    val status get() = text(3)
    val sigLog get() = text(5)

    init {
        settle { !status.contains("Conectando") }
    }

    fun vote() {
        val before = sigLog
        column.getChildAt(4).performClick()
        // This also stops on an error status, since a failed vote may leave the log unchanged.
        settle { sigLog != before || status.contains("Error") }
    }

    fun verify(hash: String): String {
        (column.getChildAt(7) as EditText).setText(hash)
        column.getChildAt(8).performClick()
        settle { text(9) != "Consultando cadena..." }
        return text(9)
    }

    /** Runs the main looper, where the app's threads post their results, until [done]. */
    private fun settle(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // Fails with IllegalStateException after 30 seconds rather than hanging.
            check(System.currentTimeMillis() < deadline) { "the screen did not settle" }
            Thread.sleep(20)
        }
    }
}
