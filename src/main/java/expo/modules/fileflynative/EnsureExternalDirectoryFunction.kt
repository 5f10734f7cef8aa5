/*
 * Creates a folder under the external storage root on demand and resolves the caller's promise
 * with its absolute path.
 */
package expo.modules.fileflynative

import android.os.Environment
import expo.modules.kotlin.Promise
import java.io.File

// Promise-typed variant: the path is the first argument and the result resolves the promise
private class EnsureExternalDirectoryFunction : (Array<out Any?>, Promise) -> Unit {
  override fun invoke(args: Array<out Any?>, promise: Promise) {
    // An empty array or a non-String first argument throws here, before any directory work or
    // promise call.
    val relativePath = args[0] as String
    val file = File(
      Environment.getExternalStorageDirectory() ?: throw IllegalStateException("External storage unavailable"),
      relativePath
    )
    // An existing path is left as is; mkdirs also creates any missing parent directories.
    if (!file.exists()) {
      file.mkdirs()
    }
    promise.resolve(file.absolutePath)
  }
}
