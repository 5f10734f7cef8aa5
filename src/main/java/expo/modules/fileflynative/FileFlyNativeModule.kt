/*
 * Exposes native device features to JavaScript as the FileFlyNative Expo module. These cover
 * foreground-service notifications, wake and Wi-Fi locks, chunked reads of content URIs,
 * bulk-transfer and HTTP bulk server control, ChaCha20-Poly1305 calls, shared-folder and SAF
 * copies, and listing, exporting and installing apps. Most functions fetch the React context on
 * each call and either throw or return a neutral value when it is missing. Content streams are
 * opened by openContentStream, read by handle through readContentBytes or readContentBase64, and
 * released with closeContentStream. Bulk functions turn JS maps into FileSpec lists for
 * BulkTransfer, and APK installs go through ApkInstaller.
 */
package expo.modules.fileflynative

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.provider.OpenableColumns
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import android.util.Base64

/**
 * Opens content: URIs through the resolver, file: URIs by their path, and anything else as a plain
 * path. Any failure, including a missing file, yields null instead of throwing.
 */
private fun openUriStream(ctx: Context, fromUri: String): InputStream? {
  return try {
    when {
      fromUri.startsWith("content:", ignoreCase = true) ->
        ctx.contentResolver.openInputStream(Uri.parse(fromUri))
      fromUri.startsWith("file:", ignoreCase = true) -> {
        val path = Uri.parse(fromUri).path
        if (path.isNullOrBlank()) null else FileInputStream(File(path))
      }
      else -> FileInputStream(File(fromUri))
    }
  } catch (_: Exception) {
    null
  }
}

/**
 * Maps a file extension to a MIME type for the media scanner, ignoring case; unknown extensions
 * give null, and then no type is passed to the scanner.
 */
private fun mimeFromName(name: String): String? {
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
 * Accepts the 32-byte key as sessionKeyB64, or as sessionKey in byte-array, number-list or
 * Base64-string form, with sessionKeyB64 taking precedence. An absent or blank value means no key;
 * a wrong length or an unsupported type throws.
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
        // Each number is narrowed to a byte, so 255 becomes -1 and 256 becomes 0.
        bytes[i] = (raw[i] as Number).toByte()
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

/**
 * Returns a path in dir that does not exist yet by inserting " (n)" before the extension: if
 * "clip.mp4" and "clip (1).mp4" exist, the result is "clip (2).mp4".
 */
private fun uniqueFile(dir: File, name: String): File {
  val first = File(dir, name)
  if (!first.exists()) return first
  // The extension starts at the first dot, so "a.tar.gz" becomes "a (1).tar.gz". A name with a
  // leading dot such as ".env" keeps the whole name as its base.
  val dot = name.indexOf('.')
  val base = if (dot > 0) name.substring(0, dot) else name
  val ext = if (dot > 0) name.substring(dot) else ""
  var i = 1
  while (i < 1000) {
    val candidate = File(dir, "$base ($i)$ext")
    if (!candidate.exists()) return candidate
    i++
  }
  // After 999 taken variants, the name falls back to a millisecond timestamp suffix that is not
  // checked for existence.
  return File(dir, "${base}-${System.currentTimeMillis()}$ext")
}

class FileFlyNativeModule : Module() {
  companion object {
    /**
     * Shared by all module instances. OnCreate installs a listener bound to the newest instance
     * and OnDestroy clears it, so actions arriving with no live module are dropped.
     */
    private var notificationActionHandler: ((String, String?) -> Unit)? = null

    /**
     * Called with a notification action and transfer id; does nothing while no handler is set.
     */
    fun dispatchNotificationAction(action: String, transferId: String?) {
      notificationActionHandler?.invoke(action, transferId)
    }
  }

  /**
   * Counter combined with nanoTime to build content-stream handles.
   */
  private var streamSeq = 0L
  /**
   * Both locks are created once and reused; they are not reference counted, so one release undoes
   * any number of acquires.
   */
  private var wakeLock: PowerManager.WakeLock? = null
  private var wifiLock: WifiManager.WifiLock? = null

  // Open content streams keyed by their handle id.
  private val contentStreams = ConcurrentHashMap<String, InputStream>()

  override fun definition() = ModuleDefinition {
    Name("FileFlyNative")

    Events("onTransferNotificationAction", "onBulkProgress", "onBulkComplete", "onBulkError")
    OnCreate {
      // Forward notification actions from the foreground service to JS.
      notificationActionHandler = TransferNotificationActionListener(this@FileFlyNativeModule)
    }
    OnDestroy {
      notificationActionHandler = null
    }

    // Starts or updates the transfer foreground service from a JS snapshot, or stops it when
    // active is not exactly true. Missing fields get defaults, and percent is truncated then
    // clamped, so 140 becomes 100 and 42.9 becomes 42.
    AsyncFunction("syncTransferForeground") { snapshot: Map<String, Any?> ->
      val context = appContext.reactContext?.applicationContext ?: throw IllegalStateException("React context unavailable")
      val active = snapshot["active"] as? Boolean
      // A missing or non-Boolean active value also stops the service.
      if (active != true) {
        TransferForegroundService.stop(context)
        return@AsyncFunction true
      }
      val title = snapshot["title"] as? String ?: "FileFly transfer"
      val subtitle = snapshot["subtitle"] as? String ?: ""
      val progress = (snapshot["percent"] as? Number)?.toInt()?.coerceIn(0, 100) ?: 0
      val transferId = snapshot["transferId"] as? String ?: ""
      val indeterminate = snapshot["indeterminate"] as? Boolean ?: false
      val showCancel = snapshot["showCancel"] as? Boolean ?: true
      val incoming = snapshot["incoming"] as? Boolean ?: false
      val totalBytes = (snapshot["totalBytes"] as? Number)?.toLong() ?: 0L
      val intent = Intent(context, TransferForegroundService::class.java).apply {
        action = TransferForegroundService.ACTION_UPDATE
        putExtra("title", title)
        putExtra("subtitle", subtitle)
        putExtra("percent", progress)
        putExtra("transferId", transferId)
        putExtra("indeterminate", indeterminate)
        putExtra("showCancel", showCancel)
        putExtra("incoming", incoming)
        putExtra("totalBytes", totalBytes)
        putExtra(
          "serverMode",
          snapshot["serverMode"] as? Boolean ?: false
        )
      }
      TransferForegroundService.startOrUpdate(context, intent)
      true
    }
    // Returns false only when there is no React context, in which case nothing is stopped.
    Function("stopTransferForeground") {
      val context = appContext.reactContext?.applicationContext ?: return@Function false
      TransferForegroundService.stop(context)
      true
    }
    // Holds a partial wake lock and a high-performance Wi-Fi lock so the CPU and Wi-Fi keep
    // running with the screen off. Both are acquired without a timeout and stay held until
    // releaseServerLocks.
    AsyncFunction("acquireServerLocks") {
      val context = appContext.reactContext ?: throw IllegalStateException("React context unavailable")
      if (wakeLock == null) {
        val powerManager = context.applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FileFly:server").apply {
          setReferenceCounted(false)
        }
      }
      if (wakeLock?.isHeld != true) {
        wakeLock?.acquire()
      }
      if (wifiLock == null) {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        @Suppress("DEPRECATION")
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "FileFly:server").apply {
          setReferenceCounted(false)
        }
      }
      if (wifiLock?.isHeld != true) {
        wifiLock?.acquire()
      }
      true
    }
    // Locks that were never created or are not held are skipped, and release errors are swallowed,
    // so repeated calls return true without throwing.
    Function("releaseServerLocks") {
      try {
        if (wakeLock?.isHeld == true) wakeLock?.release()
      } catch (_: Exception) {
      }
      try {
        if (wifiLock?.isHeld == true) wifiLock?.release()
      } catch (_: Exception) {
      }
      true
    }

    Function("listLocalIpv4Addresses") {
      // An insertion-ordered set lists an address seen on two interfaces once, in first-seen
      // order. Loopback and link-local addresses are skipped, and an enumeration error returns
      // whatever was collected so far.
      val ips = linkedSetOf<String>()
      try {
        val interfaces = NetworkInterface.getNetworkInterfaces().toList()
        for (networkInterface in interfaces) {
          val addresses = networkInterface.inetAddresses.toList()
          for (address in addresses) {
            if (
              address is Inet4Address &&
              !address.isLoopbackAddress &&
              !address.isLinkLocalAddress
            ) {
              address.hostAddress?.let { ips.add(it) }
            }
          }
        }
      } catch (_: Exception) {
      }
      ips.toList()
    }

    Function("isIgnoringBatteryOptimizations") {
      val context = appContext.reactContext ?: return@Function false
      val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
      pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    // Returns true at once if already exempt. Otherwise it tries the per-app exemption dialog,
    // then the general battery-optimization list; true only means a screen was opened.
    AsyncFunction("requestIgnoreBatteryOptimizations") {
      val context = appContext.reactContext ?: throw IllegalStateException("React context unavailable")
      val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
      if (pm.isIgnoringBatteryOptimizations(context.packageName)) {
        return@AsyncFunction true
      }

      try {
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
          data = Uri.parse("package:${context.packageName}")
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        return@AsyncFunction true
      } catch (_: Exception) {
        try {
          val fallback = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          }
          context.startActivity(fallback)
          return@AsyncFunction true
        } catch (_: Exception) {
          return@AsyncFunction false
        }
      }
    }

    // ── Content stream (content:// sources read in chunks from JS) ──────────
    AsyncFunction("openContentStream") { uriStr: String ->
      val context = appContext.reactContext ?: throw IllegalStateException("React context unavailable")
      val resolver = context.contentResolver
      val uri = Uri.parse(uriStr)

      // Resolve the size from _size, then the asset descriptor length, then _size again
      // if it is still unknown or zero.
      var realSize: Double = -1.0
      try {
        resolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { c ->
          if (c.moveToFirst()) {
            val idx = c.getColumnIndex(OpenableColumns.SIZE)
            if (idx >= 0 && !c.isNull(idx)) realSize = c.getLong(idx).toDouble()
          }
        }
      } catch (_: Exception) {}
      if (realSize < 0) {
        try {
          // Reached only when the size column was missing or null.
          resolver.openAssetFileDescriptor(uri, "r")?.use { afd ->
            if (afd.length >= 0) realSize = afd.length.toDouble()
          }
        } catch (_: Exception) {}
      }
      // A positive size from the column replaces an unknown or zero value; otherwise the earlier
      // result stays.
      if (realSize <= 0) {
        try {
          resolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { c ->
            if (c.moveToFirst()) {
              val idx = c.getColumnIndex(OpenableColumns.SIZE)
              if (idx >= 0 && !c.isNull(idx)) {
                val v = c.getLong(idx)
                if (v > 0L) realSize = v.toDouble()
              }
            }
          }
        } catch (_: Exception) {}
      }

      // The stream is opened only after the size lookups; if it cannot be opened the call rejects
      // and no handle is stored.
      val raw = resolver.openInputStream(uri) ?: throw IllegalStateException("Cannot open source stream")
      // Handles look like "cs3_" followed by the nanoTime value; the counter keeps them distinct
      // within one module instance.
      val handle = "cs" + (streamSeq++) + "_" + System.nanoTime()
      // The source is wrapped in a 4 MiB buffer (4 shl 20), so small reads from JS are served from
      // memory.
      contentStreams[handle] = BufferedInputStream(raw, 4 shl 20)
      // The size is reported as resolved above; -1 when unknown.
      mapOf("id" to handle, "size" to realSize)
    }

    // Fills up to length bytes, looping because one read may return fewer. It returns null at end
    // of stream, the whole buffer when full, or a trimmed copy for a short last chunk, e.g. 300
    // bytes left with length 1024 gives a 300-byte array.
    AsyncFunction("readContentBytes") { id: String, length: Int ->
      val stream = contentStreams[id] ?: throw IllegalStateException("Stream is closed")
      val buf = ByteArray(length)
      var total = 0
      while (total < length) {
        val r = stream.read(buf, total, length - total)
        if (r < 0) break
        total += r
      }
      if (total == 0) null else if (total == length) buf else buf.copyOf(total)
    }

    // Base64 variant of readContentBytes.
    AsyncFunction("readContentBase64") { id: String, length: Int ->
      val stream = contentStreams[id] ?: throw IllegalStateException("Stream is closed")
      val buf = ByteArray(length)
      var total = 0
      while (total < length) {
        val r = stream.read(buf, total, length - total)
        if (r < 0) break
        total += r
      }
      // Encodes only the bytes actually read; null marks end of stream.
      if (total == 0) null else Base64.encodeToString(buf, 0, total, Base64.NO_WRAP)
    }

    // Removes the handle before closing, so later reads with this id fail with "Stream is closed".
    // Unknown ids still return true.
    Function("closeContentStream") { id: String ->
      val st = contentStreams.remove(id)
      try {
        st?.close()
      } catch (_: Exception) {
      }
      true
    }

    // ── Native bulk transfer ────────────────────────────────────────

    Function("hasNativeBulk") { true }

    // Validates the options, has BulkTransfer start receiving, and returns the port it reports
    // plus whether a key was given. Each file entry needs a uri string and a numeric size, or the
    // whole call throws.
    AsyncFunction("startBulkReceive") { opts: Map<String, Any?> ->
      val context = appContext.reactContext ?: throw IllegalStateException("React context unavailable")
      val sessionId = opts["sessionId"] as? String ?: throw IllegalArgumentException("sessionId required")
      // A missing resumeOffset means starting from 0.
      val resumeOffset = (opts["resumeOffset"] as? Number)?.toLong() ?: 0L
      val sessionKey = parseSessionKey(opts)
      @Suppress("UNCHECKED_CAST")
      val files = opts["files"] as? List<Map<String, Any?>> ?: throw IllegalArgumentException("files required")
      val specs = files.map { file ->
        val uri = file["uri"] as? String ?: throw IllegalArgumentException("file.uri required")
        val size = file["size"] as? Number ?: throw IllegalArgumentException("file.size required")
        BulkTransfer.FileSpec(uri, size.toLong())
      }
      Log.i(
        "FileFlyBulk",
        "startBulkReceive session=" + sessionId + " encrypted=" + (sessionKey != null) + " files=" + specs.size
      )
      mapOf(
        "port" to BulkTransfer.startReceive(
          context,
          sessionId,
          specs,
          resumeOffset,
          sessionKey,
          BulkReceiveProgressListener(this@FileFlyNativeModule, sessionId),
          BulkReceiveCompleteListener(this@FileFlyNativeModule, sessionId),
          BulkReceiveErrorListener(this@FileFlyNativeModule, sessionId)
        ),
        "encrypted" to (sessionKey != null)
      )
    }

    // Parses options like startBulkReceive, plus a host and port to connect to; returns ok once
    // startSend returns without throwing.
    AsyncFunction("startBulkSend") { opts: Map<String, Any?> ->
      val context = appContext.reactContext ?: throw IllegalStateException("React context unavailable")
      val sessionId = opts["sessionId"] as? String ?: throw IllegalArgumentException("sessionId required")
      val host = opts["host"] as? String ?: throw IllegalArgumentException("host required")
      val port = (opts["port"] as? Number ?: throw IllegalArgumentException("port required")).toInt()
      val resumeOffset = (opts["resumeOffset"] as? Number)?.toLong() ?: 0L
      val sessionKey = parseSessionKey(opts)
      @Suppress("UNCHECKED_CAST")
      val files = opts["files"] as? List<Map<String, Any?>> ?: throw IllegalArgumentException("files required")
      val specs = files.map { file ->
        val uri = file["uri"] as? String ?: throw IllegalArgumentException("file.uri required")
        val size = file["size"] as? Number ?: throw IllegalArgumentException("file.size required")
        BulkTransfer.FileSpec(uri, size.toLong())
      }
      Log.i(
        "FileFlyBulk",
        "startBulkSend session=" + sessionId + " host=" + host + ":" + port + " encrypted=" +
          (sessionKey != null) + " files=" + specs.size
      )
      BulkTransfer.startSend(
        context,
        sessionId,
        host,
        port,
        specs,
        resumeOffset,
        sessionKey,
        BulkSendProgressListener(this@FileFlyNativeModule, sessionId),
        BulkSendCompleteListener(this@FileFlyNativeModule, sessionId),
        BulkSendErrorListener(this@FileFlyNativeModule, sessionId)
      )
      mapOf("ok" to true, "encrypted" to (sessionKey != null))
    }

    // cancelBulk, holdBulk and resumeBulk only forward the session id to BulkTransfer and always
    // return true.
    Function("cancelBulk") { sessionId: String ->
      BulkTransfer.cancel(sessionId)
      true
    }

    Function("holdBulk") { sessionId: String ->
      BulkTransfer.hold(sessionId)
      true
    }

    Function("resumeBulk") { sessionId: String ->
      BulkTransfer.resume(sessionId)
      true
    }

    // ── HTTP bulk server ────────────────────────────────────────

    AsyncFunction("startHttpBulkServer") { port: Int ->
      val context = appContext.reactContext ?: throw IllegalStateException("React context unavailable")
      mapOf("port" to HttpBulkServer.start(context, port))
    }

    Function("stopHttpBulkServer") {
      HttpBulkServer.stop()
      true
    }

    Function("httpBulkServerPort") {
      HttpBulkServer.port()
    }

    // Starts the HTTP server on port 53417 when it is not running, then passes the file list to it
    // and returns the current port with the tokens.
    AsyncFunction("syncHttpBulkFiles") { files: List<Map<String, Any?>> ->
      if (!HttpBulkServer.isRunning()) {
        val context = appContext.reactContext ?: throw IllegalStateException("React context unavailable")
        HttpBulkServer.start(context, 53417)
      }
      val tokens = HttpBulkServer.syncFiles(files)
      mapOf("port" to HttpBulkServer.port(), "tokens" to tokens)
    }

    // size arrives from JS as a Double and is truncated to a Long.
    AsyncFunction("registerHttpBulkUpload") { name: String, size: Double ->
      if (!HttpBulkServer.isRunning()) {
        val context = appContext.reactContext ?: throw IllegalStateException("React context unavailable")
        HttpBulkServer.start(context, 53417)
      }
      val token = HttpBulkServer.registerUpload(name, size.toLong())
      mapOf("port" to HttpBulkServer.port(), "token" to token)
    }

    Function("httpBulkUploadStatus") { token: String ->
      HttpBulkServer.uploadStatus(token)
    }

    Function("finalizeHttpBulkUpload") { token: String ->
      HttpBulkServer.finalizeUpload(token)
    }

    Function("cancelHttpBulkUpload") { token: String ->
      HttpBulkServer.cancelUpload(token)
    }

    Function("clearHttpBulkUpload") { token: String ->
      HttpBulkServer.clearUpload(token)
    }

    // ── ChaCha20-Poly1305 ────────────────────────────────────────

    Function("hasNativeChacha") { true }

    // Both ChaCha functions only pass key, nonce and data from JS straight to ChaCha20Poly1305.
    Function("chachaSeal") { key: ByteArray, nonce: ByteArray, data: ByteArray ->
      ChaCha20Poly1305.seal(key, nonce, data)
    }

    Function("chachaOpen") { key: ByteArray, nonce: ByteArray, ct: ByteArray ->
      ChaCha20Poly1305.open(key, nonce, ct)
    }

    // Copies a source URI into a new file inside a SAF tree and returns the new file's URI.
    AsyncFunction("copyFileToSaf") { srcUri: String, destDirTree: String, displayName: String, mime: String ->
      val context = appContext.reactContext ?: throw IllegalStateException("React context unavailable")
      val resolver = context.contentResolver
      val tree = DocumentFile.fromTreeUri(
        context,
        Uri.parse(destDirTree)
      ) ?: throw IllegalStateException("Invalid destination folder")
      // Writability is checked first, so a read-only tree fails before any file is created.
      if (!tree.canWrite()) throw IllegalStateException("Destination folder is not writable")
      // An empty mime falls back to application/octet-stream.
      val safMime = mime.takeIf { it.isNotEmpty() } ?: "application/octet-stream"
      val dest = tree.createFile(safMime, displayName)
        ?: throw IllegalStateException("Could not create file in destination folder")
      // Copies in 1 MiB chunks; use closes both streams even when a read or write throws.
      resolver.openOutputStream(dest.uri)?.use { out ->
        BufferedOutputStream(out).use { os ->
          resolver.openInputStream(Uri.parse(srcUri))?.use { input ->
            BufferedInputStream(input).use { bi ->
              val buf = ByteArray(1 shl 20)
              while (true) {
                val n = bi.read(buf)
                if (n < 0) break
                os.write(buf, 0, n)
              }
              os.flush()
            }
          } ?: throw IllegalStateException("Cannot open source stream")
        }
      } ?: throw IllegalStateException("Cannot open destination stream")
      dest.uri.toString()
    }

    // All-files access on Android 11+, write-storage permission below.
    Function("isExternalStorageManager") {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Environment.isExternalStorageManager()
      } else {
        // On older versions a missing React context reports false.
        val context = appContext.reactContext
        context != null && ContextCompat.checkSelfPermission(
          context,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
      }
    }

    AsyncFunction("openAllFilesAccessSettings") {
      val context = appContext.reactContext ?: throw IllegalStateException("React context unavailable")
      // On Android 11+ this opens this app's all-files access page; earlier versions open the app
      // details page. If the fallback also throws, the error reaches JS.
      val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        @Suppress("DEPRECATION")
        Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION).apply {
          data = Uri.parse("package:${context.packageName}")
        }
      } else {
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
          data = Uri.parse("package:${context.packageName}")
        }
      }
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      try {
        context.startActivity(intent)
      } catch (_: Exception) {
        // Fall back to the general all-files access screen.
        context.startActivity(
          Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        )
      }
    }

    // Both external-storage functions delegate to their function objects, passing the path as the
    // single argument.
    AsyncFunction("ensureExternalDirectory") { relativePath: String ->
      ExternalDirectoryPathFunction().invoke(arrayOf(relativePath))
    }

    AsyncFunction("listExternalFiles") { relativePath: String ->
      ListExternalFilesFunction().invoke(arrayOf(relativePath))
    }

    // Shared, visible folder under the public external storage root.
    AsyncFunction("ensurePublicFolder") { subdir: String ->
      appContext.reactContext ?: throw IllegalStateException("React context unavailable")
      val root = Environment.getExternalStorageDirectory()
        ?: throw IllegalStateException("External storage unavailable")
      val target = File(root, subdir)
      // The second exists check covers a folder that appears between the first check and mkdirs.
      if (!target.exists() && !target.mkdirs() && !target.exists()) {
        throw IllegalStateException("Could not create folder: ${target.absolutePath}")
      }
      target.absolutePath
    }

    // Lists visible regular files in the shared folder with their byte size.
    AsyncFunction("listPublicFolder") { subdir: String ->
      appContext.reactContext ?: return@AsyncFunction emptyList<Any>()
      val base = File(
        Environment.getExternalStorageDirectory() ?: return@AsyncFunction emptyList<Any>(),
        subdir
      )
      val out = mutableListOf<Map<String, Any>>()
      // The walk is recursive, so files in subfolders are included but reported by name only.
      // Dot-named files are skipped, yet files inside dot-named folders are still listed. "uri"
      // holds a plain absolute path.
      base.walkTopDown().forEach { f ->
        if (f.isFile && !f.name.startsWith(".")) {
          out.add(
            mapOf(
              "name" to f.name,
              "uri" to f.absolutePath,
              "size" to f.length().toDouble(),
              "kind" to "file"
            )
          )
        }
      }
      out
    }

    // Copies a source URI into the shared folder under a non-colliding name and asks the
    // media scanner to index it.
    AsyncFunction("saveToPublicFolder") { srcUri: String, subdir: String, name: String ->
      val ctx = appContext.reactContext ?: throw IllegalStateException("React context unavailable")
      val root = Environment.getExternalStorageDirectory()
        ?: throw IllegalStateException("External storage unavailable")
      val base = File(root, subdir)
      if (!base.exists() && !base.mkdirs() && !base.exists()) {
        throw IllegalStateException("Could not create folder: ${base.absolutePath}")
      }
      // An empty name becomes "file", and uniqueFile prevents overwriting, e.g. a second
      // "photo.jpg" is saved as "photo (1).jpg".
      val target = uniqueFile(base, if (name.isNotEmpty()) name else "file")
      val input = openUriStream(ctx, srcUri) ?: throw IllegalStateException("Cannot open source stream")
      BufferedInputStream(input).use { bi ->
        BufferedOutputStream(FileOutputStream(target)).use { out ->
          val buf = ByteArray(1 shl 20)
          while (true) {
            val n = bi.read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
          }
          out.flush()
        }
      }
      // Scanning is best effort: failures are ignored and the path is returned regardless. The
      // MIME type comes from the requested name, which has the same extension as the unique one.
      try {
        val mime: String? = mimeFromName(name)
        MediaScannerConnection.scanFile(
          ctx,
          arrayOf(target.absolutePath),
          if (mime != null) arrayOf(mime) else null,
          null
        )
      } catch (_: Exception) {
      }
      target.absolutePath
    }

    // ── Installed apps ────────────────────────────────────────
    // Launchable user apps (and updated system apps) with their readable APK files.
    AsyncFunction("getInstalledApps") {
      val context = appContext.reactContext ?: return@AsyncFunction emptyList<Any>()
      val pm = context.packageManager
      // Only apps with a launcher activity are found. The seen set collapses apps with several
      // launcher activities into one row.
      val installedIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
      val resolveInfos = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        pm.queryIntentActivities(installedIntent, PackageManager.ResolveInfoFlags.of(0L))
      } else {
        @Suppress("DEPRECATION")
        pm.queryIntentActivities(installedIntent, 0)
      }

      data class Row(
        val name: String,
        val packageName: String,
        val apkPaths: List<String>,
        val size: Long
      )

      val seen = HashSet<String>()
      val results = resolveInfos
        .mapNotNull { resolveInfo ->
          val activityInfo = resolveInfo.activityInfo ?: return@mapNotNull null
          val packageName = activityInfo.packageName ?: return@mapNotNull null
          // This app itself is excluded.
          if (!seen.add(packageName) || packageName == context.packageName) {
            return@mapNotNull null
          }
          val appInfo = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
              pm.getApplicationInfo(packageName, PackageManager.ApplicationInfoFlags.of(0L))
            } else {
              @Suppress("DEPRECATION")
              pm.getApplicationInfo(packageName, 0)
            }
          } catch (_: Exception) {
            return@mapNotNull null
          }
          val isSystemApp = appInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0
          val isUpdatedSystemApp = appInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP != 0
          // Preinstalled system apps are skipped unless they have been updated.
          if (isSystemApp && !isUpdatedSystemApp) {
            return@mapNotNull null
          }
          // The base APK comes first, followed by split APKs without duplicates. Only existing,
          // readable, non-empty files are kept, and their sizes are summed.
          val apkCandidates = buildList {
            add(appInfo.sourceDir)
            appInfo.splitSourceDirs?.forEach { splitDir ->
              if (!splitDir.isNullOrBlank() && !contains(splitDir)) add(splitDir)
            }
          }.map(::File)
          val apkFiles = apkCandidates.filter { it.exists() && it.canRead() && it.length() > 0 }
          if (apkFiles.isEmpty()) {
            return@mapNotNull null
          }
          Row(
            name = pm.getApplicationLabel(appInfo).toString(),
            packageName = packageName,
            apkPaths = apkFiles.map { it.absolutePath },
            size = apkFiles.sumOf { it.length() }
          )
        }
        .sortedBy { it.name.lowercase() }

      // sourceDir is the first readable path, which is the base APK unless that file was filtered
      // out.
      results.map { row ->
        mapOf(
          "name" to row.name,
          "packageName" to row.packageName,
          "sourceDir" to row.apkPaths.first(),
          "apkPaths" to row.apkPaths,
          "splitCount" to row.apkPaths.size,
          "size" to row.size.toDouble()
        )
      }
    }

    // Returns the icon as a PNG data URI, or null when the context or package is missing or
    // rendering fails.
    AsyncFunction("getAppIcon") { packageName: String ->
      val context = appContext.reactContext ?: return@AsyncFunction null
      val pm = context.packageManager
      try {
        val drawable = pm.getApplicationIcon(packageName)
        val bitmap = when (drawable) {
          is BitmapDrawable -> drawable.bitmap
          else -> {
            // A drawable without an intrinsic size is drawn at 96x96.
            val w = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else 96
            val h = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else 96
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { bmp ->
              val canvas = Canvas(bmp)
              drawable.setBounds(0, 0, canvas.width, canvas.height)
              drawable.draw(canvas)
            }
          }
        }
        // PNG is lossless, so the quality value 100 does not change the output.
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        "data:image/png;base64," + Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
      } catch (_: Exception) {
        null
      }
    }

    Function("canRequestPackageInstalls") {
      val context = appContext.reactContext ?: return@Function false
      // Below Android 8 there is no per-app install permission, so true is returned.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return@Function true
      try {
        context.packageManager.canRequestPackageInstalls()
      } catch (_: Exception) {
        false
      }
    }

    AsyncFunction("openUnknownAppInstallSettings") {
      val context = appContext.reactContext ?: return@AsyncFunction false
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return@AsyncFunction true
      try {
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
          data = Uri.parse("package:${context.packageName}")
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        true
      } catch (_: Exception) {
        false
      }
    }

    AsyncFunction("installApk") { apkPath: String ->
      val context = appContext.reactContext ?: return@AsyncFunction mapOf("ok" to false, "error" to "no_context")
      // When the permission is missing, this opens this app's unknown-sources settings and returns
      // needsPermission. Otherwise it forwards the path to ApkInstaller and copies only the set
      // fields of its Result into the map.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        try {
          if (!context.packageManager.canRequestPackageInstalls()) {
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
              data = Uri.parse("package:${context.packageName}")
              addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // Prefer the current activity to open the settings page.
            (appContext.currentActivity ?: context).startActivity(intent)
            return@AsyncFunction mapOf("ok" to false, "needsPermission" to true)
          }
        } catch (e: Exception) {
          return@AsyncFunction mapOf("ok" to false, "error" to (e.message ?: "permission_check_failed"))
        }
      }
      val r = ApkInstaller.install(context, listOf(apkPath))
      buildMap {
        put("ok", r.ok)
        if (r.needsPermission) put("needsPermission", true)
        r.error?.let { put("error", it) }
        r.detail?.let { put("detail", it) }
      }
    }

    // Same flow as installApk, but the whole list goes to ApkInstaller, so base and split APKs end
    // up in one session.
    AsyncFunction("installApks") { apkPaths: List<String> ->
      val context = appContext.reactContext ?: return@AsyncFunction mapOf("ok" to false, "error" to "no_context")
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        try {
          if (!context.packageManager.canRequestPackageInstalls()) {
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
              data = Uri.parse("package:${context.packageName}")
              addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            (appContext.currentActivity ?: context).startActivity(intent)
            return@AsyncFunction mapOf("ok" to false, "needsPermission" to true)
          }
        } catch (e: Exception) {
          return@AsyncFunction mapOf("ok" to false, "error" to (e.message ?: "permission_check_failed"))
        }
      }
      val r = ApkInstaller.install(context, apkPaths)
      buildMap {
        put("ok", r.ok)
        if (r.needsPermission) put("needsPermission", true)
        r.error?.let { put("error", it) }
        r.detail?.let { put("detail", it) }
      }
    }

    // Flattens a SAF tree into a list of files named by their path from the root, starting with
    // the root's name, e.g. "Photos/trip/a.jpg". Folders are recursed into but not listed
    // themselves.
    AsyncFunction("readFolderTree") { treeUri: String ->
      val context = appContext.reactContext ?: return@AsyncFunction emptyList<Map<String, Any>>()
      val root = DocumentFile.fromTreeUri(context, Uri.parse(treeUri)) ?: return@AsyncFunction emptyList<Map<String, Any>>()
      val out = mutableListOf<Map<String, Any>>()

      fun traverse(dir: DocumentFile, path: String) {
        dir.listFiles().forEach { child ->
          val childPath = if (path.isEmpty()) child.name else "$path/${child.name}"
          if (child.isDirectory) {
            traverse(child, childPath ?: "")
          } else {
            out.add(
              mapOf(
                "uri" to child.uri.toString(),
                "name" to (childPath ?: "unknown"),
                "size" to child.length().toDouble(),
                "mime" to (child.type ?: "application/octet-stream")
              )
            )
          }
        }
      }

      traverse(root, root.name ?: "Folder")
      out
    }
  }
}
