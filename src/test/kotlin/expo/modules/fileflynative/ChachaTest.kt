/*
 * Round-trips a short chunk through the module's chachaSeal and chachaOpen, then checks that
 * flipping one ciphertext bit makes opening fail with AEADBadTagException.
 */
package expo.modules.fileflynative

import expo.modules.kotlin.ModuleHost
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import javax.crypto.AEADBadTagException

@RunWith(RobolectricTestRunner::class)
class ChachaTest {
  @Test
  fun sealThenOpenGivesTheDataBackAndATamperedByteFails() {
    val host = ModuleHost(FileFlyNativeModule(), RuntimeEnvironment.getApplication())
    val key = ByteArray(32) { it.toByte() }
    val nonce = ByteArray(12) { (it + 7).toByte() }
    val data = "file chunk".toByteArray()
    assertEquals(true, host.call("hasNativeChacha"))
    val sealed = host.call("chachaSeal", key, nonce, data) as ByteArray
    // The 10 bytes of data seal to 26: the ciphertext keeps the plaintext length and the 16-byte
    // tag is appended.
    assertEquals(data.size + 16, sealed.size)
    assertArrayEquals(data, host.call("chachaOpen", key, nonce, sealed) as ByteArray)
    // Byte 3 lies inside the ciphertext, not the tag, yet the tag check still catches the change.
    sealed[3] = (sealed[3].toInt() xor 1).toByte()
    assertThrows(AEADBadTagException::class.java) { host.call("chachaOpen", key, nonce, sealed) }
  }
}
