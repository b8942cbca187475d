/*
 * An envelope cipher for device secrets: encrypt seals plain bytes and decrypt returns the plain
 * bytes from a sealed array.
 */
package app.ixralix.android.sync

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/** Envelope cipher for on-device secrets. */
interface SecretBox {
  /**
   * The Throws list exposes these as checked exceptions to Java callers, while Kotlin callers are
   * not forced to catch them.
   */
  @Throws(
    InvalidKeyException::class,
    NoSuchAlgorithmException::class,
    BadPaddingException::class,
    IllegalBlockSizeException::class,
    NoSuchPaddingException::class,
  )
  fun encrypt(plain: ByteArray): ByteArray

  /**
   * Decrypt adds InvalidAlgorithmParameterException to the exceptions encrypt declares.
   */
  @Throws(
    InvalidAlgorithmParameterException::class,
    InvalidKeyException::class,
    NoSuchAlgorithmException::class,
    BadPaddingException::class,
    IllegalBlockSizeException::class,
    NoSuchPaddingException::class,
  )
  fun decrypt(sealed: ByteArray): ByteArray
}
