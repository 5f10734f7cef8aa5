package expo.modules.fileflynative

import android.content.Context
import android.util.Base64
import java.io.File

/**
 * Any error opening the stream gives null. Strings without a scheme are read as file paths.
 */
private fun openUriStream(ctx: Context, fromUri: String): java.io.InputStream? {
  return try {
    when {
      fromUri.startsWith("content:", ignoreCase = true) ->
        ctx.contentResolver.openInputStream(android.net.Uri.parse(fromUri))
      fromUri.startsWith("file:", ignoreCase = true) -> {
        val path = android.net.Uri.parse(fromUri).path
        if (path.isNullOrBlank()) null else java.io.FileInputStream(java.io.File(path))
      }
      else -> java.io.FileInputStream(java.io.File(fromUri))
    }
  } catch (_: Exception) {
    null
  }
}

private fun mimeFromName(name: String): String? {
  // Lowercasing first lets ".JPG" match. Unknown extensions give null.
  val n = name.lowercase()
  return when {
    n.endsWith(".mp4") || n.endsWith(".m4v") -> "video/mp4"
    n.endsWith(".mov") -> "video/quicktime"
    n.endsWith(".mkv") -> "video/x-matroska"
    n.endsWith(".webm") -> "video/webm"
    n.endsWith(".3gp") -> "video/3gpp"
    n.endsWith(".avi") -> "video/x-msvideo"
    n.endsWith(".jpg") || n.endsWith(".jpeg") -> "image/jpeg"
    n.endsWith(".png") -> "image/png"
    n.endsWith(".gif") -> "image/gif"
    n.endsWith(".webp") -> "image/webp"
    n.endsWith(".heic") || n.endsWith(".heif") -> "image/heic"
    n.endsWith(".mp3") -> "audio/mpeg"
    n.endsWith(".m4a") -> "audio/mp4"
    n.endsWith(".wav") -> "audio/wav"
    n.endsWith(".aac") -> "audio/aac"
    else -> null
  }
}

/**
 * sessionKeyB64 wins over sessionKey. Every form must give exactly 32 bytes; otherwise require
 * throws IllegalArgumentException.
 */
private fun parseSessionKey(options: Map<String, Any?>): ByteArray? {
  val b64 = options["sessionKeyB64"] as? String
  if (!b64.isNullOrBlank()) {
    val raw = Base64.decode(b64, Base64.NO_WRAP)
    require(raw.size == 32) { "sessionKeyB64 must decode to 32 bytes (got ${raw.size})" }
    return raw
  }
  val raw = options["sessionKey"] ?: return null
  return when (raw) {
    is ByteArray -> raw.also {
      require(it.size == 32) { "sessionKey must be 32 bytes (got ${it.size})" }
    }
    is List<*> -> {
      val bytes = ByteArray(32)
      require(raw.size == 32) { "sessionKey list must have 32 entries (got ${raw.size})" }
      for (i in 0 until 32) {
        // Values wrap to a signed byte, so 255 becomes -1. An entry that is not a Number throws
        // ClassCastException.
        bytes[i] = ((raw[i] as Number).toByte())
      }
      bytes
    }
    is String -> {
      if (raw.isBlank()) null else {
        val decoded = Base64.decode(raw, Base64.NO_WRAP)
        require(decoded.size == 32) { "sessionKey string must decode to 32 bytes" }
        decoded
      }
    }
    else -> throw IllegalArgumentException("Unsupported sessionKey type: ${raw::class.java.name}")
  }
}

private fun uniqueFile(dir: File, name: String): File {
  val first = File(dir, name)
  if (!first.exists()) return first
  // The split is at the first dot, so "a.tar.gz" becomes "a (1).tar.gz". A name with a leading dot
  // gets no extension, so ".env" becomes ".env (1)".
  val dot = name.indexOf('.')
  val base = if (dot > 0) name.substring(0, dot) else name
  val ext = if (dot > 0) name.substring(dot) else ""
  var i = 1
  while (i < 1000) {
    val candidate = File(dir, "$base ($i)$ext")
    if (!candidate.exists()) return candidate
    i++
  }
  // After 999 taken names, a timestamp suffix is used without checking whether that file exists.
  return File(dir, "${base}-${System.currentTimeMillis()}$ext")
}
