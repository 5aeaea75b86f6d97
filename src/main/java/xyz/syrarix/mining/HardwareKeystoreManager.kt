/*
 * Seals a secret key with an AES-256-GCM key held in the Android Keystore, and keeps the
 * ciphertext, its IV and a hex public key in private shared preferences. Both save and load go
 * through getOrCreateMasterKey, which returns the entry under a fixed alias or creates it. On API
 * 28 and up it tries StrongBox first. A key must be saved before it can be loaded, and load
 * returns null when a stored string is missing or decryption throws.
 */
package xyz.syrarix.mining

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object HardwareKeystoreManager {
    /**
     * Save and load share this fixed alias, so stored ciphertext can only be decrypted while this
     * entry still holds the key that encrypted it.
     */
    private const val KEY_ALIAS = "chess_mining_strongbox_master_v1"
    private const val PREFS_NAME = "chess_hw_vault"

    /** Obtiene o crea una llave maestra AES-256-GCM respaldada por StrongBox (si está disponible) o TEE */
    private fun getOrCreateMasterKey(): Pair<SecretKey, Boolean> {
        // load(null) must run before the AndroidKeyStore instance can be queried.
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        
        // Reusing the existing entry keeps ciphertext from earlier saves decryptable.
        if (ks.containsAlias(KEY_ALIAS)) {
            val entry = ks.getEntry(KEY_ALIAS, null) as KeyStore.SecretKeyEntry
            return Pair(entry.secretKey, true)
        }

        val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        
        // StrongBox requires API 28+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // If building, init or generation with StrongBox throws, control falls through to the
            // same spec without StrongBox.
            try {
                val specStrongBox = KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .setIsStrongBoxBacked(true)
                    .build()
                
                keyGen.init(specStrongBox)
                return Pair(keyGen.generateKey(), true)
            } catch (_: Exception) {
                // Device does not have StrongBox, fallback to TEE-backed keystore
            }
        }

        val specTee = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()

        keyGen.init(specTee)
        return Pair(keyGen.generateKey(), true)
    }

    /** Cifra y guarda la clave privada BLS */
    fun saveSealedBlsKey(context: Context, skBytes: ByteArray, pkHex: String): Boolean {
        return try {
            val (masterKey, hwBacked) = getOrCreateMasterKey()
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is passed, so the keystore cipher picks its own random IV. It is read back
            // below and stored with the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, masterKey)
            val iv = cipher.iv
            // The GCM output is the ciphertext followed by the tag. With a 16-byte tag, 32 input
            // bytes give 48.
            val encryptedSk = cipher.doFinal(skBytes)

            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit().apply {
                putString("enc_sk", Base64.encodeToString(encryptedSk, Base64.NO_WRAP))
                putString("enc_iv", Base64.encodeToString(iv, Base64.NO_WRAP))
                putString("bls_pk", pkHex)
                putBoolean("hw_backed", hwBacked)
                // apply() writes asynchronously, so returning here does not mean the data has
                // reached storage.
                apply()
            }
            hwBacked
        } catch (e: Exception) {
            // Any exception from the keystore, the cipher or preferences is returned as false.
            false
        }
    }

    /** Carga y descifra la clave privada BLS. Retorna Triple(skBytes, pkHex, isHwBacked) */
    fun loadSealedBlsKey(context: Context): Triple<ByteArray, String, Boolean>? {
        return try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val encSkB64 = prefs.getString("enc_sk", null) ?: return null
            val encIvB64 = prefs.getString("enc_iv", null) ?: return null
            val pkHex = prefs.getString("bls_pk", null) ?: return null
            // A missing flag reads as true.
            val isHwBacked = prefs.getBoolean("hw_backed", true)

            val (masterKey, _) = getOrCreateMasterKey()
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val iv = Base64.decode(encIvB64, Base64.NO_WRAP)
            // The 128-bit tag length and the stored IV must match what encryption used. With a
            // wrong key or altered data, doFinal throws and the method returns null.
            cipher.init(Cipher.DECRYPT_MODE, masterKey, GCMParameterSpec(128, iv))
            
            val decryptedSk = cipher.doFinal(Base64.decode(encSkB64, Base64.NO_WRAP))
            Triple(decryptedSk, pkHex, isHwBacked)
        } catch (e: Exception) {
            null
        }
    }
}
