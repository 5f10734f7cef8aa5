/*
 * Runs real socket transfers over loopback between two module hosts in one process, one receiving
 * and one sending. transfer starts the receiver first because the sender needs the port it
 * returns. Tests then poll each host's recorded events and compare the destination bytes with the
 * random sources. Variants cover plain and keyed sessions, resuming from a byte offset, hold,
 * resume and cancel.
 */
package expo.modules.fileflynative

import android.util.Base64
import expo.modules.kotlin.ModuleHost
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.DataInputStream
import java.io.File
import java.net.ServerSocket
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class BulkTransferTest {
  private val app = RuntimeEnvironment.getApplication()
  private val receiver = ModuleHost(FileFlyNativeModule(), app)
  private val sender = ModuleHost(FileFlyNativeModule(), app)
  /**
   * The sources are 8 MiB and 4 MiB plus 77 bytes, 12,582,989 bytes in all, each with a fixed seed
   * so its content repeats.
   */
  private val sources = listOf(8 shl 20, (4 shl 20) + 77).mapIndexed { i, size ->
    File(app.filesDir, "src$i.bin").apply { writeBytes(Random(i).nextBytes(size)) }
  }
  private val dests = sources.map { File(app.filesDir, "in/${it.name}") }
  private val keyB64 = Base64.encodeToString(ByteArray(32) { it.toByte() }, Base64.NO_WRAP)

  /**
   * Sizes always come from sources, so destination specs declare the expected length rather than
   * the size of a file that may not exist yet.
   */
  private fun specs(files: List<File>) = files.mapIndexed { i, f -> mapOf("uri" to f.path, "size" to sources[i].length()) }

  /** Starts both sides as the two apps' JavaScript would. */
  private fun transfer(
    recvOpts: Map<String, Any?> = emptyMap(),
    sendOpts: Map<String, Any?> = recvOpts,
    beforeSend: () -> Unit = {},
  ) {
    val started = receiver.call("startBulkReceive", mapOf("sessionId" to "r", "files" to specs(dests)) + recvOpts) as Map<*, *>
    // The receiver reports encrypted exactly when a sessionKey option was given, in either the
    // Base64 or the numeric form.
    assertEquals(recvOpts.keys.any { it.startsWith("sessionKey") }, started["encrypted"])
    val port = started["port"] as Int
    beforeSend()
    sender.call("startBulkSend", mapOf("sessionId" to "s", "host" to "127.0.0.1", "port" to port, "files" to specs(sources)) + sendOpts)
  }

  /**
   * Polls every 20 ms for the first event with one of the names and returns its payload, or null
   * once the timeout runs out.
   */
  private fun ModuleHost.await(vararg names: String, ms: Long = 20_000): Map<String, Any?>? {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
      events.firstOrNull { it.first in names }?.let { return it.second }
      Thread.sleep(20)
    }
    return null
  }

  private fun assertDelivered() {
    for ((host, id) in listOf(receiver to "r", sender to "s")) {
      assertEquals(mapOf("sessionId" to id), host.await("onBulkComplete", "onBulkError"))
      // The last progress event must equal the 12,582,989-byte total, so the byte counts are
      // cumulative across both files.
      val last = host.events.last { it.first == "onBulkProgress" }.second!!
      assertEquals(mapOf("sessionId" to id, "bytes" to sources.sumOf { it.length() }.toDouble()), last)
    }
    sources.zip(dests).forEach { (s, d) -> assertArrayEquals(s.readBytes(), d.readBytes()) }
  }

  @Test
  fun sendsTwoFiles() {
    assertEquals(true, receiver.call("hasNativeBulk"))
    transfer()
    assertDelivered()
  }

  @Test
  fun sendsWithABase64Key() {
    transfer(mapOf("sessionKeyB64" to keyB64))
    assertDelivered()
  }

  @Test
  fun sendsWithAKeyGivenAsNumbersAndResumesInsideTheSecondFile() {
    val key = (0 until 32).map { it.toDouble() }
    // The offset is 8,388,608 plus 1000, which is 1000 bytes into the second file. The first
    // destination is therefore never created, and only the rest of the second file is appended to
    // its 1000-byte prefix.
    val offset = sources[0].length() + 1000
    dests[1].parentFile!!.mkdirs()
    dests[1].writeBytes(sources[1].readBytes().copyOf(1000))
    dests[0].delete()
    transfer(mapOf("sessionKey" to key, "resumeOffset" to offset))
    assertEquals(mapOf("sessionId" to "r"), receiver.await("onBulkComplete", "onBulkError"))
    assertFalse(dests[0].exists())
    assertArrayEquals(sources[1].readBytes(), dests[1].readBytes())
  }

  @Test
  fun resumedEncryptedSendSkipsTheNoncesOfEveryFrameAlreadySealed() {
    // Before the break, the first file took frames 0 and 1 and the first 1000 bytes of the second
    // took frame 2, so the resumed send seals its first frame with nonce 3.
    val files = listOf((1 shl 20) + 5, 3000).mapIndexed { i, size ->
      File(app.filesDir, "short$i.bin").apply { writeBytes(Random(i).nextBytes(size)) }
    }
    // A plain ServerSocket plays the receiver, so the test reads the first frame directly: readInt
    // takes a 4-byte big-endian length, then readFully reads the sealed bytes.
    ServerSocket(0).use { peer ->
      val opts = mapOf("sessionId" to "s", "host" to "127.0.0.1", "port" to peer.localPort, "sessionKeyB64" to keyB64, "resumeOffset" to files[0].length() + 1000)
      sender.call("startBulkSend", opts + ("files" to files.map { mapOf("uri" to it.path, "size" to it.length()) }))
      val frame = peer.accept().use { DataInputStream(it.getInputStream()).run { ByteArray(readInt()).also(::readFully) } }
      // Counter 3 sits in the final byte of the 12-byte nonce with the earlier bytes zero, so
      // frames number from the low-order end.
      val nonce = ByteArray(12).also { it[11] = 3 }
      assertArrayEquals(files[1].readBytes().copyOfRange(1000, 3000), ChaCha20Poly1305.open(ByteArray(32) { it.toByte() }, nonce, frame))
    }
  }

  @Test
  fun rejectsAShortKeyAndFailsOnAMismatchedOne() {
    val shortKey = Base64.encodeToString(ByteArray(31), Base64.NO_WRAP)
    // A 31-byte key throws IllegalArgumentException from the startBulkSend call itself.
    assertThrows(IllegalArgumentException::class.java) {
      sender.call("startBulkSend", mapOf("sessionId" to "s", "host" to "127.0.0.1", "port" to 1, "files" to specs(sources), "sessionKeyB64" to shortKey))
    }
    val otherKey = Base64.encodeToString(ByteArray(32) { 9 }, Base64.NO_WRAP)
    // Different keys on the two sides must end the receiver with an error that carries a non-empty
    // message, and no event may follow it.
    transfer(mapOf("sessionKeyB64" to keyB64), mapOf("sessionKeyB64" to otherKey))
    val error = receiver.await("onBulkComplete", "onBulkError")!!
    assertEquals("r", error["sessionId"])
    assertTrue((error["message"] as String).isNotEmpty())
    assertEquals("onBulkError", receiver.events.last().first)
  }

  @Test
  fun holdStopsTheBytesUntilResumed() {
    // The receiver is held before the sender starts, so after 400 ms not one byte is written and
    // no progress event has been sent.
    transfer(beforeSend = { receiver.call("holdBulk", "r") })
    Thread.sleep(400)
    assertEquals(0L, dests[0].length())
    assertTrue(receiver.events.isEmpty())
    assertEquals(true, receiver.call("resumeBulk", "r"))
    assertDelivered()
  }

  private fun assertNoOutcome(host: ModuleHost) {
    Thread.sleep(800)
    assertTrue(host.events.none { it.first == "onBulkError" || it.first == "onBulkComplete" })
  }

  @Test
  fun cancelEndsTheReceiverWithoutAnError() {
    transfer(beforeSend = { receiver.call("holdBulk", "r") })
    Thread.sleep(200)
    assertEquals(true, receiver.call("cancelBulk", "r"))
    assertNoOutcome(receiver)
  }

  @Test
  fun cancellingAHeldEncryptedSendEndsBothSidesWithoutAnError() {
    transfer(mapOf("sessionKeyB64" to keyB64))
    sender.call("holdBulk", "s")
    Thread.sleep(200)
    sender.call("cancelBulk", "s")
    assertNoOutcome(sender)
    assertNoOutcome(receiver)
  }
}
