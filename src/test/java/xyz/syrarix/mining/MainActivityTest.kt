/*
 * Launches MainActivity against a MainnetNode started for each test and checks the text it shows.
 * That text is the wallet line built from the public key sealed in chess_hw_vault, the status line
 * with the node's height and validator count, and the log of the vote signed on launch. Other
 * tests cover a second vote from the button, certificate lookups found and not found, and the
 * error text when the node is down. The node's recorded votes tie the displayed signature and key
 * to what was actually sent.
 */
package xyz.syrarix.mining

import android.content.Context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.MainnetNode

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val node = MainnetNode().start()

    @After
    fun stopNode() = node.stop()

    @Test
    fun launchOpensTheWalletAndVotes() {
        val screen = Screen()
        val pk = RuntimeEnvironment.getApplication()
            .getSharedPreferences("chess_hw_vault", Context.MODE_PRIVATE).getString("bls_pk", null)!!
        assertEquals("🛡️ StrongBox/TEE Hardware (ARM64 Rust)\nPK BLS: ${pk.take(24)}...${pk.takeLast(12)}", screen.wallet)
        assertEquals("● MAINNET ACTIVA | Bloque: #${node.height} | Wise Nodes: ${node.validators}", screen.status)
        assertTrue(screen.sigLog, screen.sigLog.startsWith("✅ Bloque #${node.height} firmado en "))
        assertTrue(screen.sigLog, screen.sigLog.contains("🤝 Quórum: 1/${node.validators} (0.78%) | Tus votos: 1\n"))
        assertTrue(screen.sigLog, screen.sigLog.contains("Firma BLS (96B): ${node.votes.single().signatureHex.take(32)}..."))
        assertEquals(pk to node.height, node.votes.single().let { it.publicKeyHex to it.blockHeight })

        // A second launch must show the same wallet, so the key sealed on first launch is reused
        // rather than made again.
        assertEquals(screen.wallet, Screen().wallet)
    }

    @Test
    fun validateButtonVotesAgain() {
        val screen = Screen()
        screen.vote()
        assertTrue(screen.sigLog, screen.sigLog.contains("Tus votos: 2\n"))
    }

    @Test
    fun verifyAsksTheNode() {
        val screen = Screen()
        val hash = "cead54f42459fa8772ac8592dd286c3a2576bcea6eb8cac673781dcefef26932"
        val cert = node.certificates.getJSONObject(hash)
        // The spaces around the hash must not stop it from being found.
        assertEquals(
            "✅ AUTÉNTICO (Bloque #${cert.getInt("block_height")})\nInstitución: ${cert.getString("institution_id")}\n" +
                "Folio: ${cert.getString("folio")}\nSector: ${cert.getString("sector")}",
            screen.verify(" $hash ")
        )
        assertEquals("❌ No encontrado en bloques sellados.", screen.verify("ab".repeat(32)))
    }

    @Test
    fun unreachableNodeShowsErrors() {
        // Stopping first closes both the server and its proxy, so every call from the screen
        // fails.
        node.stop()
        val screen = Screen()
        assertTrue(screen.status, screen.status.startsWith("⚠️ Error conectando a Mainnet: "))
        assertTrue(screen.verify("ab".repeat(32)).startsWith("⚠️ Error de red: "))
    }
}
