/*
 * Returns the absolute path of a folder under external storage, creating it first if it is absent.
 * It is the synchronous form of the promise-based directory function.
 */
package expo.modules.fileflynative

import android.os.Environment
import java.io.File

internal class ExternalDirectoryPathFunction : (Array<out Any?>) -> String {
  override fun invoke(args: Array<out Any?>): String {
    // The path is resolved under the external storage root, e.g. "Downloads/in" becomes
    // "<root>/Downloads/in".
    val relativePath = args[0] as String
    // A null storage root throws IllegalStateException rather than letting the relative path
    // resolve on its own.
    val file = File(
      Environment.getExternalStorageDirectory() ?: throw IllegalStateException("External storage unavailable"),
      relativePath
    )
    // Only a missing path is created, parents included; an existing one is kept.
    if (!file.exists()) {
      file.mkdirs()
    }
    return file.absolutePath
  }
}
