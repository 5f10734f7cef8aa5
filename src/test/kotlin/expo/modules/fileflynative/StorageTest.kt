/*
 * Checks the module's storage calls against Robolectric's external storage and a documents
 * provider registered under the external storage authority. It covers chunked content reads,
 * copying into a granted folder tree and listing it, and all-files access. It also covers saving
 * into a public folder under free names and ensuring and listing external directories. Fixture
 * files are written straight under the storage root, which is also where the provider's documents
 * live.
 */
package expo.modules.fileflynative

import android.Manifest
import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.Environment
import android.os.Process
import android.provider.DocumentsContract
import android.provider.Settings
import android.util.Base64
import expo.modules.kotlin.ModuleHost
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ContentProviderController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaScannerConnection
import stubs.documents.FolderDocumentsProvider
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class StorageTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = ModuleHost(FileFlyNativeModule(), app)
  private val storage = Environment.getExternalStorageDirectory()
  private val authority = "com.android.externalstorage.documents"

  /** Registers the documents provider as the system would. */
  private fun registerDocumentsProvider() {
    // ContentProviderController attaches the provider to this authority, so the content URIs built
    // below resolve to it, and document ids are paths under the storage root.
    ContentProviderController.of(FolderDocumentsProvider()).create(
      ProviderInfo().apply {
        authority = this@StorageTest.authority
        exported = true
        grantUriPermissions = true
        readPermission = Manifest.permission.MANAGE_DOCUMENTS
        writePermission = Manifest.permission.MANAGE_DOCUMENTS
      }
    )
  }

  private fun file(path: String, bytes: ByteArray) = File(storage, path).apply {
    parentFile!!.mkdirs()
    writeBytes(bytes)
  }

  @Test
  fun readsContentStreamsInChunks() {
    registerDocumentsProvider()
    val data = file("Root/data.bin", Random(3).nextBytes(2500)).readBytes()
    val uri = DocumentsContract.buildDocumentUri(authority, "Root/data.bin").toString()
    val opened = host.call("openContentStream", uri) as Map<*, *>
    assertEquals(2500.0, opened["size"])
    val id = opened["id"] as String
    // Three 1000-byte reads of a 2500-byte stream give 1000, 1000 and 500 bytes; the fourth read
    // returns null at end of stream.
    val chunks = List(3) { host.call("readContentBytes", id, 1000) as ByteArray }
    assertEquals(listOf(1000, 1000, 500), chunks.map { it.size })
    assertArrayEquals(data, chunks.reduce(ByteArray::plus))
    assertNull(host.call("readContentBytes", id, 1000))

    // A second stream on the same URI starts again at byte 0 and is read as Base64: 2000 bytes,
    // then the remaining 500.
    val id64 = (host.call("openContentStream", uri) as Map<*, *>)["id"]
    assertEquals(Base64.encodeToString(data.copyOf(2000), Base64.NO_WRAP), host.call("readContentBase64", id64, 2000))
    assertEquals(Base64.encodeToString(data.copyOfRange(2000, 2500), Base64.NO_WRAP), host.call("readContentBase64", id64, 2000))
    assertNull(host.call("readContentBase64", id64, 2000))
    assertEquals(true, host.call("closeContentStream", id64))
    // Reading after close fails with the message "Stream is closed" rather than returning null as
    // at end of stream.
    val closed = runCatching { host.call("readContentBase64", id64, 10) }.exceptionOrNull()
    assertEquals("Stream is closed", closed?.message)
  }

  @Test
  fun copiesIntoAPickedFolderAndReadsItsTree() {
    registerDocumentsProvider()
    file("Root/a.txt", "hello".toByteArray())
    file("Root/sub/b.png", ByteArray(70))
    val source = file("source.txt", "copied text".toByteArray())
    val tree = DocumentsContract.buildTreeDocumentUri(authority, "Root")
    // The app grants itself read and write on the tree URI, as a folder picker result would carry.
    app.grantUriPermission(app.packageName, tree, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

    // The source is a file URI, and the result is a document URI built from the tree for
    // Root/copy.txt.
    val copied = host.call("copyFileToSaf", Uri.fromFile(source).toString(), tree.toString(), "copy.txt", "text/plain")
    assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, "Root/copy.txt").toString(), copied)
    assertEquals("copied text", File(storage, "Root/copy.txt").readText())

    val listed = (host.call("readFolderTree", tree.toString()) as List<*>).map { it as Map<*, *> }
    // The listing walks into sub and gives names as paths relative to the storage root, sizes as
    // Doubles, and these three entries in this order. The image/png of 70 zero bytes shows the
    // mime type comes from the extension.
    assertEquals(
      listOf(
        listOf("Root/a.txt", 5.0, "text/plain"),
        listOf("Root/copy.txt", 11.0, "text/plain"),
        listOf("Root/sub/b.png", 70.0, "image/png"),
      ),
      listed.map { listOf(it["name"], it["size"], it["mime"]) },
    )
    assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, "Root/sub/b.png").toString(), listed[2]["uri"])
  }

  @Test
  fun allFilesAccessFollowsTheSystemAndOpensItsScreen() {
    ShadowEnvironment.addExternalDir("emulated/0")
    val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
    // The answer follows the app-op mode on each call: MODE_ERRORED gives false and MODE_ALLOWED
    // gives true.
    for (mode in listOf(AppOpsManager.MODE_ERRORED, AppOpsManager.MODE_ALLOWED)) {
      appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, mode)
      assertEquals(mode == AppOpsManager.MODE_ALLOWED, host.call("isExternalStorageManager"))
    }
    host.call("openAllFilesAccessSettings")
    val opened = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, opened.action)
    assertEquals(Uri.parse("package:com.filefly.app"), opened.data)
  }

  @Test
  fun savesToThePublicFolderUnderFreeNames() {
    val folder = File(storage, "FileFly/Received")
    // ensurePublicFolder creates the folder and returns its absolute path.
    assertEquals(folder.absolutePath, host.call("ensurePublicFolder", "FileFly/Received"))
    assertTrue(folder.isDirectory)
    val source = file("photo.jpg", ByteArray(1234))
    val first = host.call("saveToPublicFolder", source.path, "FileFly/Received", "photo.jpg")
    // A second save under the same name, given as a file URI, gets a (1) suffix before the
    // extension instead of overwriting, and both paths go to the media scanner.
    val second = host.call("saveToPublicFolder", Uri.fromFile(source).toString(), "FileFly/Received", "photo.jpg")
    assertEquals(File(folder, "photo.jpg").absolutePath, first)
    assertEquals(File(folder, "photo (1).jpg").absolutePath, second)
    assertEquals(setOf(first, second), ShadowMediaScannerConnection.getSavedPaths())
    // The dot file must be left out of the listing, which holds only the two photos, with their
    // paths as uri and their sizes as Doubles.
    File(folder, ".nomedia").createNewFile()
    val listed = (host.call("listPublicFolder", "FileFly/Received") as List<*>).map { it as Map<*, *> }
    assertEquals(
      setOf(listOf("photo.jpg", first, 1234.0), listOf("photo (1).jpg", second, 1234.0)),
      listed.map { listOf(it["name"], it["uri"], it["size"]) }.toSet(),
    )
  }

  @Test
  fun ensuresAndListsAnExternalDirectory() {
    // The result is the absolute path under the storage root; the listing then drops the dot file
    // and the subfolder, leaving a.bin with a Long size.
    val path = host.call("ensureExternalDirectory", "Downloads/in") as String
    assertEquals(File(storage, "Downloads/in").absolutePath, path)
    val kept = file("Downloads/in/a.bin", ByteArray(10))
    file("Downloads/in/.hidden", ByteArray(1))
    File(path, "folder").mkdir()
    assertEquals(
      listOf(mapOf("name" to "a.bin", "path" to kept.absolutePath, "size" to 10L, "modifiedAt" to kept.lastModified())),
      host.call("listExternalFiles", "Downloads/in"),
    )
    // A folder that does not exist lists as empty instead of failing.
    assertEquals(emptyList<Any>(), host.call("listExternalFiles", "missing"))
  }
}
