/*
 * Keeps the Screen from the second launch for every lookup, and stops the node in finally even if
 * a launch or lookup throws.
 */
package xyz.syrarix.mining

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.MainnetNode

/**
 * The start, with Robolectric as the host (see README): runs the node stand-in, launches MainActivity
 * twice and prints its screen, then types each hash of -Dhashes into the field, taps verify and prints
 * the answer. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class MinerStart {
    @Test
    fun start() {
        val node = MainnetNode().start()
        try {
            var screen: Screen? = null
            for (launch in 1..2) {
                screen = Screen()
                println("== Launch $launch\n${screen.wallet}\n${screen.status}\n${screen.sigLog}")
            }
            // Hashes may be split by spaces or commas. Blank pieces from doubled separators are
            // dropped, and an unset property gives no lookups.
            for (hash in System.getProperty("hashes", "").split(' ', ',').filter { it.isNotBlank() }) {
                println("== Verify $hash\n${screen!!.verify(hash)}")
            }
        } finally {
            node.stop()
        }
    }
}
