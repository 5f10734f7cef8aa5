/*
 * Drives the module's HTTP bulk server over real loopback connections. It covers downloads of
 * shared files by token, whole and by byte range, and uploads to registered destination paths,
 * whole, in offset parts and after a dropped connection. The After hook stops the server, so a
 * failing assertion does not leave the port bound for the next test.
 */
package expo.modules.fileflynative

import expo.modules.kotlin.ModuleHost
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class HttpBulkServerTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = ModuleHost(FileFlyNativeModule(), app)

  @After
  fun stopServer() {
    host.call("stopHttpBulkServer")
  }

  /**
   * Opens a connection with an optional Range header; when a body is given, it streams the body
   * with a fixed Content-Length.
   */
  private fun request(
    port: Any?,
    path: String,
    method: String = "GET",
    range: String? = null,
    body: ByteArray? = null,
  ): HttpURLConnection = (URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection).apply {
    requestMethod = method
    range?.let { setRequestProperty("Range", it) }
    body?.let {
      doOutput = true
      setFixedLengthStreamingMode(it.size)
      outputStream.use { out -> out.write(it) }
    }
  }

  @Test
  fun servesSharedFilesWholeAndByRange() {
    // Port 0 asks for any free port; the port actually bound is read back and must match
    // httpBulkServerPort.
    val port = (host.call("startHttpBulkServer", 0) as Map<*, *>)["port"]
    assertEquals(port, host.call("httpBulkServerPort"))
    val files = listOf("a b.txt" to "hello world", "b.bin" to "second").map { (name, text) ->
      File(app.filesDir, name).apply { writeText(text) }
    }
    val shared = host.call("syncHttpBulkFiles", files.map { mapOf("uri" to it.path, "name" to it.name, "size" to it.length(), "mime" to "text/plain") }) as Map<*, *>
    assertEquals(port, shared["port"])
    val tokens = shared["tokens"] as List<*>
    assertEquals(2, tokens.size)

    val whole = request(port, "/d/${tokens[0]}")
    assertEquals(200, whole.responseCode)
    assertEquals("text/plain", whole.contentType)
    assertEquals("bytes", whole.getHeaderField("Accept-Ranges"))
    // The header carries a quoted plain filename and a UTF-8 percent-encoded filename* form, where
    // the space becomes %20.
    assertEquals("attachment; filename=\"a b.txt\"; filename*=UTF-8''a%20b.txt", whole.getHeaderField("Content-Disposition"))
    assertEquals("hello world", whole.inputStream.reader().readText())
    assertEquals("second", request(port, "/d/${tokens[1]}").inputStream.reader().readText())

    // bytes=6- on the 11-byte file returns 206 with bytes 6 to 10, the last index being length
    // minus 1, which is "world".
    val part = request(port, "/d/${tokens[0]}", range = "bytes=6-")
    assertEquals(206, part.responseCode)
    assertEquals("bytes 6-10/11", part.getHeaderField("Content-Range"))
    assertEquals("world", part.inputStream.reader().readText())

    // An unknown token gives 404, and OPTIONS gets an empty 204 reply.
    assertEquals(404, request(port, "/d/unknown").responseCode)
    assertEquals(204, request(port, "/d/${tokens[0]}", method = "OPTIONS").responseCode)
    host.call("stopHttpBulkServer")
    assertEquals(0, host.call("httpBulkServerPort"))
  }

  @Test
  fun receivesUploadsWholeAndInParts() {
    val data = Random(1).nextBytes(300_000)
    val whole = File(app.filesDir, "up/whole.bin")
    // The size is passed as a Double, the way a JavaScript number arrives; a POST with no offset
    // writes the file from its start.
    val started = host.call("registerHttpBulkUpload", whole.path, data.size.toDouble()) as Map<*, *>
    val port = started["port"]
    assertEquals(200, request(port, "/u/${started["token"]}", "POST", body = data).responseCode)
    assertArrayEquals(data, whole.readBytes())
    assertEquals(true, (host.call("finalizeHttpBulkUpload", started["token"]) as Map<*, *>)["ok"])

    val parts = File(app.filesDir, "up/parts.bin")
    val token = (host.call("registerHttpBulkUpload", parts.path, data.size.toDouble()) as Map<*, *>)["token"] as String
    // Uploading only bytes 100000 onward leaves 200000 received, and finalizing then fails with
    // received/expected in the message.
    assertEquals(200, request(port, "/u/$token?offset=100000", "POST", body = data.copyOfRange(100_000, data.size)).responseCode)
    assertEquals(200_000L, (host.call("httpBulkUploadStatus", token) as Map<*, *>)["received"])
    assertEquals(mapOf("ok" to false, "error" to "Upload incomplete (200000/300000)", "received" to 200_000L), host.call("finalizeHttpBulkUpload", token))
    // The connection drops halfway through a chunk, and the client sends that chunk again.
    val dropped = Socket("127.0.0.1", port as Int).use {
      // The request claims 100000 bytes but sends 50000 and half-closes, so the server hits end of
      // stream and answers 500.
      it.getOutputStream().write("POST /u/$token?offset=0 HTTP/1.1\r\nContent-Length: 100000\r\n\r\n".toByteArray() + data.copyOf(50_000))
      it.shutdownOutput()
      String(it.getInputStream().readBytes())
    }
    assertEquals("HTTP/1.1 500", dropped.take(12))
    // Resending the whole first chunk from offset 0 completes the file. The received count reaches
    // exactly 300000 and done is true, so the broken partial chunk was not added on top.
    assertEquals(200, request(port, "/u/$token?offset=0", "POST", body = data.copyOf(100_000)).responseCode)
    val status = host.call("httpBulkUploadStatus", token) as Map<*, *>
    assertEquals(300_000L, status["received"])
    assertEquals(true, status["done"])
    assertArrayEquals(data, parts.readBytes())
    assertEquals(mapOf("ok" to true, "received" to 300_000L, "merged" to false), host.call("finalizeHttpBulkUpload", token))

    // Cancel deletes the partial file and forgets the token, so finalize reports Unknown upload;
    // clear on the first token likewise makes its status null.
    assertEquals(true, host.call("cancelHttpBulkUpload", token))
    assertFalse(parts.exists())
    assertEquals(mapOf("ok" to false, "error" to "Unknown upload"), host.call("finalizeHttpBulkUpload", token))
    host.call("clearHttpBulkUpload", started["token"])
    assertNull(host.call("httpBulkUploadStatus", started["token"]))
  }
}
