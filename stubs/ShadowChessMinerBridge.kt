// Stand-in for core_protocol, the maker's native library behind ChessMinerBridge (neither in this
// repository nor served): a Robolectric shadow doing the BLS12-381 work with Milagro. Keys are a
// 32-byte secret scalar and its 48-byte compressed G1 public key; a signature is the secret times the
// hash of the header on G2, 96 bytes compressed. Registered in src/test/resources/robolectric.properties.
package stubs

import org.apache.milagro.amcl.BLS381.BIG
import org.apache.milagro.amcl.BLS381.ECP
import org.apache.milagro.amcl.BLS381.ECP2
import org.apache.milagro.amcl.BLS381.PAIR
import org.apache.milagro.amcl.BLS381.ROM
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import xyz.syrarix.mining.ChessMinerBridge
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom

@Implements(ChessMinerBridge::class)
class ShadowChessMinerBridge {

    @Implementation
    fun generateLightMinerKeys(ticketId: Long, isWhite: Byte): ByteArray {
        var sk: ByteArray
        do {
            val seed = ByteBuffer.allocate(41).put(ByteArray(32).also(SecureRandom()::nextBytes))
                .putLong(ticketId).put(isWhite).array()
            sk = MessageDigest.getInstance("SHA-256").digest(seed)
        } while (scalar(sk) == null)
        val pk = PAIR.G1mul(ECP.generator(), scalar(sk))
        return sk + compressed(listOf(pk.x), listOf(pk.y))
    }

    @Implementation
    fun validateAndSignHeader(skBytes: ByteArray, headerBytes: ByteArray): ByteArray {
        val sk = scalar(skBytes)
        if (sk == null || headerBytes.isEmpty()) return ByteArray(0)
        val sig = PAIR.G2mul(ECP2.mapit(MessageDigest.getInstance("SHA-384").digest(headerBytes)), sk)
        return compressed(listOf(sig.x.b, sig.x.a), listOf(sig.y.b, sig.y.a))
    }

    /** The secret as a scalar, or null unless it is 32 bytes in 1 until the group order. */
    private fun scalar(bytes: ByteArray): BIG? {
        if (bytes.size != 32) return null
        val s = BIG.fromBytes(ByteArray(BIG.MODBYTES - 32) + bytes)
        return if (!s.iszilch() && BIG.comp(s, BIG(ROM.CURVE_Order)) < 0) s else null
    }

    /** x big-endian, flagged compressed (0x80) and, when y is the larger of y and -y, 0x20. */
    private fun compressed(x: List<BIG>, y: List<BIG>): ByteArray {
        val out = x.fold(ByteArray(0)) { acc, part -> acc + ByteArray(BIG.MODBYTES).also(part::toBytes) }
        val sign = y.firstOrNull { !it.iszilch() } ?: y.last()
        val larger = BIG.comp(sign, BIG.modneg(BIG(sign), BIG(ROM.Modulus))) > 0
        out[0] = (out[0].toInt() or 0x80 or (if (larger) 0x20 else 0)).toByte()
        return out
    }
}
