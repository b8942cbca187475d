/*
 * Seals byte arrays with AES-GCM and opens them again, fetching the key from the supplied function
 * on every call. encrypt lets the cipher generate the IV, binds the fixed AAD and prepends version
 * byte and IV; decrypt checks that layout, rebuilds the GCM parameters from the stored IV and
 * applies the same AAD, so a wrong key, altered bytes or different AAD fail tag verification in
 * doFinal.
 */
package app.ixralix.android.sync

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.text.Charsets

/**
 * [SecretBox] über AES-GCM mit einem extern gelieferten Schlüssel. Format: Version `0x01` |
 * IV (12 Byte) | Ciphertext‖Tag (Standard-GCM-Layout der JCA).
 */
class AesGcmSecretBox(private val key: () -> SecretKey) : SecretBox {

    override fun encrypt(plain: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key())
        cipher.updateAAD(AAD)
        val iv = cipher.iv
        check(iv.size == IV_BYTES)
        return byteArrayOf(VERSION) + iv + cipher.doFinal(plain)
    }

    override fun decrypt(sealed: ByteArray): ByteArray {
        // Input must be longer than 29 bytes (1 + 12 + 16) and start with the version byte.
        require(sealed.size > 1 + IV_BYTES + TAG_BYTES && sealed[0] == VERSION) { "Chiffrat ungültig" }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        val gcm = GCMParameterSpec(TAG_BYTES * 8, sealed, 1, IV_BYTES)
        cipher.init(Cipher.DECRYPT_MODE, key(), gcm)
        cipher.updateAAD(AAD)
        return cipher.doFinal(sealed, 1 + IV_BYTES, sealed.size - 1 - IV_BYTES)
    }

    companion object {
        private const val VERSION: Byte = 0x01
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val IV_BYTES = 12
        private const val TAG_BYTES = 16

        /** Feste Kontext-Bindung der Chiffrate: kein Entschlüsseln in anderem Kontext. */
        private val AAD = "ixralix-connection-v1".toByteArray(Charsets.UTF_8)
    }
}
