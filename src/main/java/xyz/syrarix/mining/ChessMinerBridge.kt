package xyz.syrarix.mining

object ChessMinerBridge {
    init {
        // Loaded once, on first access to this object; both external functions need this library.
        System.loadLibrary("core_protocol")
    }

    /**
     * Generates the light miner key material.
     * @return 80 bytes, the first 32 being the BLS secret key
     */
    external fun generateLightMinerKeys(ticketId: Long, isWhite: Byte): ByteArray

    /**
     * Validates the header and signs it with the given secret key.
     * @return the 96-byte signature
     */
    external fun validateAndSignHeader(skBytes: ByteArray, headerBytes: ByteArray): ByteArray
}
