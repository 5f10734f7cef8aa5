package expo.modules.fileflynative

import android.os.Environment
import expo.modules.kotlin.Promise
import java.io.File

// Promise-typed variant: the path is taken from the promise and the listing is not delivered
private class ListExternalFilesPromiseFunction : (Array<out Any?>, Promise) -> Unit {
  override fun invoke(args: Array<out Any?>, promise: Promise) {
    val relativePath = promise as String
    val directory = File(
      Environment.getExternalStorageDirectory() ?: return,
      relativePath
    )
    // A missing path or a regular file ends the call early, before any listing.
    if (!directory.isDirectory) {
      return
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
    } ?: return
  }
}
