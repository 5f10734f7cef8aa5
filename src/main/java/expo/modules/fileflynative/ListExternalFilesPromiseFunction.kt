/*
 * Promise-based form of the external folder listing. A missing root, a path that is not a
 * directory and a failed listing each resolve an empty list instead of rejecting.
 */
package expo.modules.fileflynative

import android.os.Environment
import expo.modules.kotlin.Promise
import java.io.File

// Promise-typed variant: the path is the first argument and the listing resolves the promise
private class ListExternalFilesPromiseFunction : (Array<out Any?>, Promise) -> Unit {
  override fun invoke(args: Array<out Any?>, promise: Promise) {
    // Each early exit returns the Unit result of promise.resolve, so nothing after it runs and the
    // promise is settled once.
    val relativePath = args[0] as String
    val directory = File(
      Environment.getExternalStorageDirectory() ?: return promise.resolve(emptyList<Map<String, Any>>()),
      relativePath
    )
    // A missing path or a regular file resolves an empty list, before any listing.
    if (!directory.isDirectory) {
      return promise.resolve(emptyList<Map<String, Any>>())
    }

    val files = mutableListOf<Map<String, Any>>()
    // Only regular files are kept; subdirectories and dot-prefixed names are skipped. Size is in
    // bytes and modifiedAt in epoch milliseconds.
    directory.listFiles()?.forEach { file ->
      if (file.isFile && !file.name.startsWith(".")) {
        files.add(
          mapOf(
            "name" to file.name,
            "path" to file.absolutePath,
            "size" to file.length(),
            "modifiedAt" to file.lastModified()
          )
        )
      }
    } ?: return promise.resolve(emptyList<Map<String, Any>>())
    // Files are resolved in listFiles order, which is not sorted.
    promise.resolve(files)
  }
}
