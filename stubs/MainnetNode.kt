// Stand-in for the Mainnet node at node.example, a server that can't be had here: an HTTPS server on
// this machine that answers the app's three calls from its chain (stubs/chain.json) and the votes it
// has received, with a certificate for node.example that the build makes (target/node.p12). start()
// points the JVM's HTTPS proxy at a tunnel to it and trusts that certificate, so the app's URLs stay.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread

class MainnetNode(chainFile: File = File("stubs/chain.json")) {
    class Vote(val publicKeyHex: String, val blockHeight: Long, val signatureHex: String)

    private val chain = JSONObject(chainFile.readText())
    val height = chain.getLong("height")
    val validators = chain.getInt("total_staked_validators")
    val certificates: JSONObject = chain.getJSONObject("certificates")
    val votes = CopyOnWriteArrayList<Vote>()
    private val server = HttpsServer.create(InetSocketAddress("localhost", 0), 0)
    private val proxy = ServerSocket(0, 0, InetAddress.getLoopbackAddress())
    private val tls = SSLContext.getInstance("TLS")

    init {
        val password = "node-stand-in".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File("target/node.p12").inputStream().use { load(it, password) } }
        tls.init(
            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers,
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers,
            null
        )
        server.httpsConfigurator = HttpsConfigurator(tls)
        route("/status.json") {
            200 to JSONObject().put("height", height).put("total_staked_validators", validators)
        }
        route("/api/v1/light-vote") { exchange -> vote(exchange) }
        route("/api/v1/verify/") { exchange ->
            val cert = certificates.optJSONObject(exchange.requestURI.path.substringAfterLast('/'))
            200 to if (cert == null) JSONObject().put("verified", false)
            else JSONObject().put("verified", true).put("certificate", cert)
        }
    }

    fun start(): MainnetNode {
        server.start()
        thread(isDaemon = true) { while (true) tunnel(runCatching { proxy.accept() }.getOrNull() ?: break) }
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        System.setProperty("https.proxyHost", "localhost")
        System.setProperty("https.proxyPort", proxy.localPort.toString())
        return this
    }

    fun stop() {
        server.stop(0)
        proxy.close()
    }

    // The proxy's answer to CONNECT node.example:443: a tunnel that passes the TLS bytes to the server.
    private fun tunnel(client: Socket) = thread(isDaemon = true) {
        client.use {
            val request = client.getInputStream().bufferedReader()
            // This reads and drops the CONNECT request, then tunnels to this server whatever host
            // was asked, where a real HTTPS proxy connects to the named host.
            while (!request.readLine().isNullOrEmpty()) continue
            Socket(server.address.address, server.address.port).use { node ->
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                thread(isDaemon = true) { runCatching { node.getInputStream().transferTo(client.getOutputStream()) }; client.close() }
                runCatching { client.getInputStream().transferTo(node.getOutputStream()) }
            }
        }
    }

    private fun vote(exchange: HttpExchange): Pair<Int, JSONObject> {
        if (exchange.requestMethod != "POST") return 405 to JSONObject().put("error", "POST only")
        val body = JSONObject(exchange.requestBody.bufferedReader().readText())
        val vote = Vote(body.getString("public_key_hex"), body.getLong("block_height"), body.getString("signature_hex"))
        if (!vote.publicKeyHex.matches(Regex("[0-9a-f]{96}")) || !vote.signatureHex.matches(Regex("[0-9a-f]{192}"))) {
            return 400 to JSONObject().put("error", "malformed key or signature")
        }
        if (vote.blockHeight != height) return 409 to JSONObject().put("error", "height is $height")
        votes.add(vote)
        val signers = votes.map { it.publicKeyHex }.toSet().size
        return 200 to JSONObject()
            .put("device_verified_votes", votes.count { it.publicKeyHex == vote.publicKeyHex })
            .put("aggregated_bls_proof", JSONObject()
                .put("signers_count", signers)
                .put("active_committee_size", validators)
                .put("quorum_pct", Math.round(signers * 10000.0 / validators) / 100.0))
    }

    private fun route(path: String, answer: (HttpExchange) -> Pair<Int, JSONObject>) {
        server.createContext(path) { exchange ->
            val (code, json) = try {
                answer(exchange)
            } catch (e: JSONException) {
                400 to JSONObject().put("error", e.message)
            }
            val bytes = json.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }
}
