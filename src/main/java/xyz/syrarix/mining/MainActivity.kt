/*
 * Runs a single-screen light-miner client that loads or creates a BLS key pair, signs a block
 * header from the node's status and posts the vote, and also looks up certificates by hash.
 * onCreate builds every view in code and calls initHardwareWallet last. initHardwareWallet fills
 * the key fields and then starts the first vote. validateAndBroadcastVote and the verify button do
 * their network work on background threads and post text back with runOnUiThread. The key fields
 * are shared state, written once at startup and read on every later vote.
 */
package xyz.syrarix.mining

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.concurrent.thread
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class MainActivity : Activity() {
    private lateinit var walletText: TextView
    private lateinit var statusText: TextView
    private lateinit var sigLogText: TextView
    
    /**
     * Holds the secret key bytes. It is null until initHardwareWallet assigns it, so a vote needs
     * that method to have run first.
     */
    private var skBytes: ByteArray? = null
    private var pkHexGlobal: String = ""
    /**
     * Starts as true but is always replaced in initHardwareWallet, either by the loaded flag or by
     * the result of saving the key. It is also sent with each vote.
     */
    private var isHardwareBacked: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Agendar Light Miner
        LightMinerWorker.schedule(this)
        
        // A ScrollView takes only one child, so every widget goes into the vertical layout below
        // and that layout is wrapped.
        val root = ScrollView(this)
        root.setBackgroundColor(Color.parseColor("#0B1120"))
        
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(42, 54, 42, 54)
        
        val title = TextView(this)
        title.text = "♟️ CHESS LIGHT MINER"
        title.textSize = 22f
        title.setTypeface(null, Typeface.BOLD)
        title.setTextColor(Color.parseColor("#38BDF8"))
        
        val subtitle = TextView(this)
        subtitle.text = "StrongBox Hardware Keystore + BLS12-381 + Fe Pública"
        subtitle.textSize = 13f
        subtitle.setTextColor(Color.parseColor("#94A3B8"))
        subtitle.setPadding(0, 4, 0, 28)
        
        walletText = TextView(this)
        walletText.text = "Sellando llave BLS12-381 en chip Android Keystore..."
        walletText.textSize = 12f
        walletText.typeface = Typeface.MONOSPACE
        walletText.setTextColor(Color.parseColor("#E2E8F0"))
        walletText.setBackgroundColor(Color.parseColor("#1E293B"))
        walletText.setPadding(28, 24, 28, 24)
        
        statusText = TextView(this)
        statusText.text = "\nConectando a Mainnet (node.example)..."
        statusText.textSize = 14f
        statusText.setTextColor(Color.parseColor("#34D399"))
        statusText.setPadding(0, 20, 0, 20)
        
        val mineBtn = Button(this)
        mineBtn.text = "⚡ Validar Bloque & Firmar en Comité BLS (<5 ms)"
        mineBtn.setBackgroundColor(Color.parseColor("#0284C7"))
        mineBtn.setTextColor(Color.WHITE)
        // Each tap starts another full cycle of fetching status, signing and posting on a new
        // thread. Taps are not queued or deduplicated.
        mineBtn.setOnClickListener { validateAndBroadcastVote() }
        
        sigLogText = TextView(this)
        sigLogText.text = ""
        sigLogText.textSize = 11f
        sigLogText.typeface = Typeface.MONOSPACE
        sigLogText.setTextColor(Color.parseColor("#CBD5E1"))
        sigLogText.setPadding(0, 18, 0, 28)
        
        // Sección de Verificador Institucional
        val notaryTitle = TextView(this)
        notaryTitle.text = "📜 Verificar Certificado en Mainnet"
        notaryTitle.textSize = 16f
        notaryTitle.setTypeface(null, Typeface.BOLD)
        notaryTitle.setTextColor(Color.parseColor("#F8FAFC"))
        notaryTitle.setPadding(0, 16, 0, 10)
        
        val hashInput = EditText(this)
        hashInput.hint = "Hash de 64 caracteres..."
        hashInput.setText("cead54f42459fa8772ac8592dd286c3a2576bcea6eb8cac673781dcefef26932")
        hashInput.textSize = 12f
        hashInput.typeface = Typeface.MONOSPACE
        hashInput.setTextColor(Color.WHITE)
        hashInput.setHintTextColor(Color.GRAY)
        hashInput.setBackgroundColor(Color.parseColor("#1E293B"))
        hashInput.setPadding(24, 24, 24, 24)
        
        val verifyResult = TextView(this)
        verifyResult.text = ""
        verifyResult.textSize = 12f
        verifyResult.setTextColor(Color.parseColor("#A7F3D0"))
        verifyResult.setPadding(0, 14, 0, 24)
        
        val verifyBtn = Button(this)
        verifyBtn.text = "🔍 Comprobar Autenticidad"
        verifyBtn.setBackgroundColor(Color.parseColor("#059669"))
        verifyBtn.setTextColor(Color.WHITE)
        // The trimmed input is put straight into the URL path without encoding. The lookup runs
        // off the main thread, and the result text is set back on the UI thread.
        verifyBtn.setOnClickListener {
            val h = hashInput.text.toString().trim()
            verifyResult.text = "Consultando cadena..."
            thread {
                try {
                    val url = URL("https://node.example/api/v1/verify/$h")
                    val resp = url.readText()
                    val json = JSONObject(resp)
                    runOnUiThread {
                        // A missing "verified" field counts as false, so it shows the not-found
                        // message.
                        if (json.optBoolean("verified", false)) {
                            val cert = json.getJSONObject("certificate")
                            verifyResult.text = "✅ AUTÉNTICO (Bloque #${cert.getInt("block_height")})\n" +
                                                "Institución: ${cert.getString("institution_id")}\n" +
                                                "Folio: ${cert.getString("folio")}\n" +
                                                "Sector: ${cert.getString("sector")}"
                        } else {
                            verifyResult.text = "❌ No encontrado en bloques sellados."
                        }
                    }
                } catch (e: Exception) {
                    // Network and JSON parse failures both end up here, and the message is shown
                    // in place of a result.
                    runOnUiThread {
                        verifyResult.text = "⚠️ Error de red: ${e.message}"
                    }
                }
            }
        }
        
        // The order of these addView calls sets the top-to-bottom order on screen.
        layout.addView(title)
        layout.addView(subtitle)
        layout.addView(walletText)
        layout.addView(statusText)
        layout.addView(mineBtn)
        layout.addView(sigLogText)
        layout.addView(notaryTitle)
        layout.addView(hashInput)
        layout.addView(verifyBtn)
        layout.addView(verifyResult)
        
        root.addView(layout)
        setContentView(root)
        
        // This is called after setContentView so walletText already exists when the key status is
        // written to it.
        initHardwareWallet()
    }

    private fun initHardwareWallet() {
        // Cargamos llave desde Android Keystore o generamos y sellamos una nueva
        val loaded = HardwareKeystoreManager.loadSealedBlsKey(this)
        // The loaded triple holds the secret key bytes, the public key hex and whether the key is
        // hardware-backed.
        if (loaded != null) {
            skBytes = loaded.first
            pkHexGlobal = loaded.second
            isHardwareBacked = loaded.third
        } else {
            // Generamos par de llaves: 32 bytes privada + 48 bytes pública
            val keys = ChessMinerBridge.generateLightMinerKeys(1L, 1)
            val sk = keys.copyOfRange(0, 32)
            val pk = keys.copyOfRange(32, 80)
            // Each byte becomes two lowercase hex digits, and negative bytes print unsigned, so -1
            // becomes "ff". A 48-byte key gives 96 characters.
            val pkHex = pk.joinToString("") { "%02x".format(it) }
            
            // The return value of the save call becomes the hardware-backed flag shown in the
            // badge and sent with votes.
            isHardwareBacked = HardwareKeystoreManager.saveSealedBlsKey(this, sk, pkHex)
            skBytes = sk
            pkHexGlobal = pkHex
        }
        
        val securityBadge = if (isHardwareBacked) "🛡️ StrongBox/TEE Hardware" else "🔑 Keystore Local"
        // Shows only the first 24 and last 12 of the 96 hex characters.
        walletText.text = "$securityBadge (ARM64 Rust)\nPK BLS: ${pkHexGlobal.take(24)}...${pkHexGlobal.takeLast(12)}"
        
        validateAndBroadcastVote()
    }

    private fun validateAndBroadcastVote() {
        // Android forbids network calls on the main thread, so the whole cycle runs in a worker
        // thread.
        thread {
            try {
                val statusUrl = URL("https://node.example/status.json")
                val resp = statusUrl.readText()
                val json = JSONObject(resp)
                // getLong and getInt throw if a field is missing, which drops to the catch block
                // before anything is signed.
                val height = json.getLong("height")
                val validators = json.getInt("total_staked_validators")
                
                // Simulamos el header de bloque a firmar
                val blockHeader = "CHESS_HEADER_HEIGHT_$height".toByteArray()
                
                // Only the signing call is timed. The network requests are outside this window.
                val startTime = System.nanoTime()
                val sig96 = ChessMinerBridge.validateAndSignHeader(skBytes!!, blockHeader)
                val endTime = System.nanoTime()
                
                // Converts nanoseconds to milliseconds. For example, 3,200,000 ns becomes 3.2 ms,
                // which the log shows as "3.20".
                val signTimeMs = (endTime - startTime) / 1_000_000.0
                // A 96-byte signature gives 192 hex characters, and the log shows the first 32.
                val sigHex = sig96.joinToString("") { "%02x".format(it) }
                
                // Enviamos el voto al Gateway de Mainnet
                val voteUrl = URL("https://node.example/api/v1/light-vote")
                // Sends a JSON POST. doOutput must be set before the output stream is opened.
                val conn = voteUrl.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true
                
                val postJson = JSONObject().apply {
                    put("public_key_hex", pkHexGlobal)
                    put("block_height", height)
                    put("signature_hex", sigHex)
                    put("hardware_backed", isHardwareBacked)
                }
                
                // The use block closes the stream after writing, which finishes the request body.
                conn.outputStream.use { os ->
                    os.write(postJson.toString().toByteArray())
                }
                
                // If the server answers with an error status, getInputStream throws, so an error
                // reply lands in the catch block.
                val voteResp = conn.inputStream.bufferedReader().use { it.readText() }
                val respJson = JSONObject(voteResp)
                
                // Falls back to 1 vote when the response has no count.
                val votes = respJson.optInt("device_verified_votes", 1)
                val aggBls = respJson.optJSONObject("aggregated_bls_proof")
                // Builds a line such as "Quórum: 7/10 (70.0%)" when the aggregated proof is
                // present, and a fixed label otherwise.
                val quorumText = if (aggBls != null) {
                    "Quórum: ${aggBls.optInt("signers_count")}/${aggBls.optInt("active_committee_size")} (${aggBls.optDouble("quorum_pct")}%)"
                } else {
                    "Quórum activo"
                }
                
                // Both status views are updated together on the UI thread, and only after the vote
                // succeeds.
                runOnUiThread {
                    statusText.text = "● MAINNET ACTIVA | Bloque: #$height | Wise Nodes: $validators"
                    sigLogText.text = "✅ Bloque #$height firmado en ${"%.2f".format(signTimeMs)} ms\n" +
                                      "🤝 $quorumText | Tus votos: $votes\n" +
                                      "💰 Pool 30% Light Miners activo\n" +
                                      "Firma BLS (96B): ${sigHex.take(32)}..."
                }
            } catch (e: Exception) {
                // On failure only statusText changes, so sigLogText keeps the last successful
                // result.
                runOnUiThread {
                    statusText.text = "⚠️ Error conectando a Mainnet: ${e.message}"
                }
            }
        }
    }
}
