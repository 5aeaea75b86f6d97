/*
 * Checks that HardwareKeystoreManager round-trips a 32-byte secret and its public key hex through
 * sealed storage, and that it refuses a sealed value changed by one character. Robolectric gives
 * each test a fresh application, so the first load expects null without any cleanup.
 */
package xyz.syrarix.mining

import android.content.Context
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HardwareKeystoreManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val secret = ByteArray(32) { it.toByte() }

    @Test
    fun sealedKeyLoadsBack() {
        assertNull(HardwareKeystoreManager.loadSealedBlsKey(context))
        assertTrue(HardwareKeystoreManager.saveSealedBlsKey(context, secret, "ab12"))

        val (sk, pkHex, hwBacked) = HardwareKeystoreManager.loadSealedBlsKey(context)!!
        assertArrayEquals(secret, sk)
        // The test expects the flag to be true under the AndroidKeyStore provider that
        // HostApplication installs.
        assertEquals("ab12" to true, pkHex to hwBacked)
    }

    @Test
    fun alteredSealDoesNotLoad() {
        HardwareKeystoreManager.saveSealedBlsKey(context, secret, "ab12")
        val prefs = context.getSharedPreferences("chess_hw_vault", Context.MODE_PRIVATE)
        val sealed = prefs.getString("enc_sk", null)!!
        // This flips only the first character between 'A' and 'B', so the value keeps its length
        // but differs. commit() writes synchronously, so the next load sees the change.
        prefs.edit().putString("enc_sk", (if (sealed[0] == 'A') "B" else "A") + sealed.drop(1)).commit()

        assertNull(HardwareKeystoreManager.loadSealedBlsKey(context))
    }
}
