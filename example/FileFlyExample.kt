/*
 * Exercises the native module end to end through a host object. It writes a small file, shares it
 * with syncHttpBulkFiles and fetches it back on loopback from the returned port and first token.
 * It then seals and opens a short message with one key and nonce. The bulk server is stopped
 * before the host is destroyed, so no socket stays bound after the run.
 */
package expo.modules.fileflynative.example

import expo.modules.fileflynative.FileFlyNativeModule
import expo.modules.kotlin.ModuleHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.URL

/**
 * Does the host's part for one flow: loads the module as the app would, shares a file over the
 * HTTP bulk server and downloads it on 127.0.0.1, then seals and opens a message with ChaCha20.
 * Run it with the start command in README.md.
 */
@RunWith(RobolectricTestRunner::class)
class FileFlyExample {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    val host = ModuleHost(FileFlyNativeModule(), app)
    val file = File(app.filesDir, "hello.txt").apply { writeText("Hello from FileFly") }
    val shared = host.call(
      "syncHttpBulkFiles",
      listOf(mapOf("uri" to file.path, "name" to file.name, "size" to file.length(), "mime" to "text/plain")),
    ) as Map<*, *>
    val token = (shared["tokens"] as List<*>).first()
    println("syncHttpBulkFiles -> $shared")
    println("GET /d/$token -> " + URL("http://127.0.0.1:${shared["port"]}/d/$token").readText())

    val key = ByteArray(32) { it.toByte() }
    val nonce = ByteArray(12)
    // The sealed array is the message plus a 16-byte tag, so the 11 bytes of "secret note" print
    // as 27.
    val sealed = host.call("chachaSeal", key, nonce, "secret note".toByteArray()) as ByteArray
    println("chachaSeal -> ${sealed.size} bytes")
    println("chachaOpen -> " + String(host.call("chachaOpen", key, nonce, sealed) as ByteArray))
    host.call("stopHttpBulkServer")
    host.destroy()
  }
}
