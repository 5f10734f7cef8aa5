/*
 * Wraps the JCE ChaCha20-Poly1305 cipher in two stateless calls. Each call builds a fresh Cipher,
 * so no instance is shared between calls or reused across nonces.
 */
package expo.modules.fileflynative

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * One-shot ChaCha20-Poly1305 with a 32-byte key and a 12-byte nonce, the cipher BulkTransfer's
 * frames use. The sealed form is the ciphertext followed by the 16-byte tag.
 */
object ChaCha20Poly1305 {
  fun seal(key: ByteArray, nonce: ByteArray, data: ByteArray): ByteArray =
    cipher(Cipher.ENCRYPT_MODE, key, nonce).doFinal(data)

  // A wrong key, nonce or tag makes doFinal throw AEADBadTagException.
  fun open(key: ByteArray, nonce: ByteArray, ct: ByteArray): ByteArray =
    cipher(Cipher.DECRYPT_MODE, key, nonce).doFinal(ct)

  /**
   * Key and nonce lengths are not checked here; init throws for sizes the provider does not
   * accept.
   */
  private fun cipher(mode: Int, key: ByteArray, nonce: ByteArray): Cipher =
    Cipher.getInstance("ChaCha20-Poly1305").apply {
      init(mode, SecretKeySpec(key, "ChaCha20"), IvParameterSpec(nonce))
    }
}
