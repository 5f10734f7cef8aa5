/*
 * Lists the visible regular files of one folder under external storage as maps of name, absolute
 * path, size and modification time. It returns an empty list whenever the root, the folder or the
 * listing is unavailable.
 */
package expo.modules.fileflynative

import android.os.Environment
import java.io.File

internal class ListExternalFilesFunction : (Array<out Any?>) -> List<Map<String, Any>>? {
  override fun invoke(args: Array<out Any?>): List<Map<String, Any>>? {
    val relativePath = args[0] as String
    // With no external storage root this returns an empty list early instead of throwing, unlike
    // the directory-creating functions.
    val directory = File(
      Environment.getExternalStorageDirectory() ?: return emptyList(),
      relativePath
    )
    // A missing path or a non-directory yields an empty list instead of an error.
    if (!directory.isDirectory) {
      return emptyList()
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
    } ?: run {
      // listFiles returns null on an I/O error, which also maps to an empty list.
      return emptyList()
    }
    // The list keeps listFiles order, which is not sorted.
    return files
  }
}
