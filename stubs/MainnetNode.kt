// Stand-in for the Mainnet node at node.example, a server that can't be had here: an HTTP server on
// this machine that answers the app's three calls from its chain (stubs/chain.json) and the votes it
// has received. start() points the JVM's HTTP proxy at it, so the app's URLs stay as written.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class MainnetNode(chainFile: File = File("stubs/chain.json")) {
    class Vote(val publicKeyHex: String, val blockHeight: Long, val signatureHex: String)

    private val chain = JSONObject(chainFile.readText())
    val height = chain.getLong("height")
    val validators = chain.getInt("total_staked_validators")
    val certificates: JSONObject = chain.getJSONObject("certificates")
    val votes = CopyOnWriteArrayList<Vote>()
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)

    init {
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
        System.setProperty("http.proxyHost", "localhost")
        System.setProperty("http.proxyPort", server.address.port.toString())
        return this
    }

    fun stop() = server.stop(0)

    private fun vote(exchange: HttpExchange): Pair<Int, JSONObject> {
        if (exchange.requestMethod != "POST") return 405 to JSONObject().put("error", "POST only")
        val body = JSONObject(exchange.requestBody.bufferedReader().readText())
        val vote = Vote(body.getString("public_key_hex"), body.getLong("block_height"), body.getString("signature_hex"))
        if (!vote.publicKeyHex.matches(Regex("[0-9a-f]{96}")) || !vote.signatureHex.matches(Regex("[0-9a-f]{192}"))) {
            return 400 to JSONObject().put("error", "malformed key or signature")
        }
        if (vote.blockHeight != height) return 409 to JSONObject().put("error", "height is $height")
        votes.add(vote)
        val signers = votes.filter { it.blockHeight == height }.map { it.publicKeyHex }.toSet().size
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
