/*
 * Installs one or more APK files. Each source (a content URI, a file URI or a plain path) is
 * copied into the app cache, a package name is read from the copies, and all of them are written
 * into a single PackageInstaller session whose result is broadcast back to this app. install
 * drives the flow: permission check, staging through stageOne, validation, then commitSession.
 * When the session cannot be started for a single APK, it falls back to tryIntentInstall, which
 * hands a FileProvider URI to an ACTION_VIEW installer.
 */
package expo.modules.fileflynative

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException

/**
 * Install APKs via a PackageInstaller session, falling back to an
 * [Intent.ACTION_VIEW] installer intent for a single APK.
 */
object ApkInstaller {
  private const val TAG = "FileFlyApkInstall"
  /**
   * Action of the broadcast sent when a committed session reports its status; commitSession limits
   * that broadcast to this app's own package.
   */
  const val ACTION_INSTALL_STATUS = "expo.modules.fileflynative.APK_INSTALL_STATUS"

  /**
   * Suffix for staged file names, increased on every stageOne call so that two copies made in the
   * same millisecond get different names.
   */
  @Volatile
  private var stagedCounter = 0

  /**
   * Outcome returned to callers. error is a short code such as "needs_permission" or
   * "invalid_apk", and detail is a readable explanation. needsPermission is set only when the
   * unknown-sources permission is missing.
   */
  data class Result(
    val ok: Boolean,
    val needsPermission: Boolean = false,
    val error: String? = null,
    val detail: String? = null
  )

  /**
   * @param pathOrUris One or more local paths, file://, or content:// URIs
   */
  fun install(ctx: Context, pathOrUris: List<String>): Result {
    if (pathOrUris.isEmpty()) {
      return Result(false, error = "file_not_found", detail = "No APK path provided")
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      try {
        // On Android 8+ installing needs the per-app unknown-sources permission; without it the
        // caller is told so up front rather than failing later in the session.
        if (!ctx.packageManager.canRequestPackageInstalls()) {
          return Result(false, needsPermission = true, error = "needs_permission")
        }
      } catch (e: Exception) {
        return Result(false, error = "permission_check_failed", detail = e.message)
      }
    }

    val staged = mutableListOf<File>()
    for (p in pathOrUris) {
      val f = stageOne(ctx, p) ?: continue
      // Copies under 64 bytes are treated as unusable and deleted, so an empty or truncated
      // transfer counts the same as an unreadable source.
      if (f.length() < 64) {
        f.delete()
        continue
      }
      staged.add(f)
    }
    if (staged.isEmpty()) {
      return Result(
        ok = false,
        error = "file_not_found",
        detail = "Could not read the APK. Re-transfer the app and try again."
      )
    }

    val pm = ctx.packageManager
    /**
     * The package name comes from the first staged file that parses as a package archive; later
     * files are tried when earlier ones do not parse.
     */
    val packageName = staged.firstNotNullOfOrNull { splitFile ->
      try {
        val info = pm.getPackageArchiveInfo(splitFile.absolutePath, 0)
        info?.packageName
      } catch (_: Exception) {
        null
      }
    }

    /**
     * Only a lone file that does not parse is rejected here. With several files, a null name is
     * passed on as an empty hint and the session itself decides.
     */
    if (packageName == null && staged.size == 1) {
      staged.forEach { it.delete() }
      return Result(
        ok = false,
        error = "invalid_apk",
        detail = "File is not a valid Android package (corrupt or incomplete)."
      )
    }

    return try {
      // ok means the session was committed and the system installer opened, not that the install
      // finished; the outcome arrives later as the status broadcast.
      commitSession(ctx, packageName ?: "", staged)
      Result(true, detail = "Opened system installer")
    } catch (e: Exception) {
      Log.e(TAG, "PackageInstaller session failed", e)
      // Only a single APK can go through the ACTION_VIEW installer, so a multi-file set returns
      // install_failed instead.
      if (staged.size == 1) tryIntentInstall(ctx, staged[0], e.message)
      else Result(
        ok = false,
        error = "install_failed",
        detail = e.message ?: "Could not start installer. Re-send the app from FileFly’s Apps picker."
      )
    }
  }

  /**
   * Returns a cache copy of the source, or null. When the direct read fails, it retries with a
   * file of the same name in FileFly/Apps on external storage.
   */
  fun stageOne(ctx: Context, pathOrUri: String): File? {
    val src = pathOrUri.trim()
    if (src.isEmpty()) return null

    // Example: the third staging call made at clock value 1700 yields "install-1700-2.apk" in
    // cacheDir, because the counter starts at 0.
    val out = File(ctx.cacheDir, "install-${System.currentTimeMillis()}-${stagedCounter++}.apk")
    return when {
      src.startsWith("content:", ignoreCase = true) -> {
        // A stream that cannot be opened (an expired grant, a failing provider) also yields null.
        val input = try {
          ctx.contentResolver.openInputStream(Uri.parse(src))
        } catch (_: Exception) {
          null
        }
        if (input == null) null else try {
          input.use { stream ->
            out.outputStream().use { output -> stream.copyTo(output, 1024 * 1024) }
          }
          // A zero-length copy counts as a failure, so callers never receive an empty file from
          // this branch.
          if (out.exists() && out.length() > 0) out else null
        } catch (_: Exception) {
          out.delete()
          null
        }
      }
      src.startsWith("file:", ignoreCase = true) -> {
        val path = Uri.parse(src).path
        // A file: URI is reduced to its path; a URI with no path yields null, which triggers the
        // Apps-folder fallback.
        if (path.isNullOrBlank()) null else stageFromFile(out, File(path))
      }
      else -> stageFromFile(out, File(src))
    } ?: run {
      // Fall back to the app's shared Apps folder, looked up by file name
      val name = guessName(src) ?: return null
      stageFromFile(out, File(Environment.getExternalStorageDirectory(), "FileFly/Apps/$name"))
    }
  }

  /**
   * Copies a readable, non-empty regular file into out; on any copy error the partial output is
   * deleted and null returned.
   */
  private fun stageFromFile(out: File, source: File): File? {
    if (!source.exists() || !source.isFile || source.length() <= 0) return null
    return try {
      source.inputStream().use { input ->
        out.outputStream().use { output -> input.copyTo(output, 1024 * 1024) }
      }
      if (out.exists() && out.length() > 0) out else null
    } catch (_: Exception) {
      out.delete()
      null
    }
  }

  /**
   * Extracts a file name for the fallback lookup, e.g. "/sdcard/Download/App.apk?x=1" gives
   * "App.apk". Names without a dot are rejected, so bare IDs are never looked up.
   */
  private fun guessName(pathOrUri: String): String? {
    return try {
      val uri = Uri.parse(pathOrUri)
      val name = uri.lastPathSegment?.substringAfterLast('/')
        ?: pathOrUri.substringAfterLast('/').substringAfterLast(':')
      name.substringBefore('?').trim().takeIf { it.isNotEmpty() && it.contains('.') }
    } catch (_: Exception) {
      null
    }
  }

  private fun tryIntentInstall(ctx: Context, apk: File, priorError: String?): Result {
    return try {
      // Two FileProvider authorities are tried in order, the one built from the running package
      // name first. If both fail, the error from the session attempt is reported.
      val authorities = listOf(
        "${ctx.packageName}.filefly.provider",
        "com.filefly.app.filefly.provider"
      )
      val uri = authorities.firstNotNullOfOrNull { authority ->
        try {
          FileProvider.getUriForFile(ctx, authority, apk)
        } catch (_: Exception) {
          null
        }
      } ?: return Result(false, error = "file_provider_failed", detail = priorError ?: "FileProvider not registered")

      val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, "application/vnd.android.package-archive")
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
      // Read access is granted to every activity that can handle the intent, in addition to the
      // intent's own grant flag; failures for single packages are ignored.
      ctx.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).forEach { ri ->
        try {
          ctx.grantUriPermission(ri.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (_: Exception) {
        }
      }
      ctx.startActivity(intent)
      Result(true, detail = "Opened legacy installer")
    } catch (e: Exception) {
      Result(false, error = "install_failed", detail = e.message ?: priorError)
    }
  }

  /**
   * Writes each APK into one session under its own entry name and commits it. If anything throws,
   * the session is abandoned and the exception rethrown; the session is closed in every case.
   */
  @Throws(IOException::class)
  private fun commitSession(ctx: Context, packageHint: String, apks: List<File>) {
    val installer = ctx.packageManager.packageInstaller
    val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // On Android 12+ USER_ACTION_REQUIRED makes the system ask the user to confirm the install.
      params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
    }
    // An empty hint, or one starting with "unknown-", is not passed, so setAppPackageName only
    // ever receives a name parsed from an archive.
    if (packageHint.isNotBlank() && !packageHint.startsWith("unknown-")) {
      try {
        params.setAppPackageName(packageHint)
      } catch (_: Exception) {
      }
    }

    val sessionId = installer.createSession(params)
    val session = installer.openSession(sessionId)
    try {
      for ((index, apk) in apks.withIndex()) {
        // Entry names must be distinct within a session. Staged names already are, so the split_
        // index name only replaces a blank name.
        val entryName = apk.name.ifBlank { "split_$index.apk" }
        session.openWrite(entryName, 0, apk.length()).use { out ->
          apk.inputStream().use { it.copyTo(out, 8192) }
          // fsync forces the written bytes to storage before the session is committed.
          session.fsync(out)
        }
      }

      val callbackIntent = Intent(ACTION_INSTALL_STATUS).apply {
        setPackage(ctx.packageName)
        putExtra("filefly.package", packageHint)
      }
      // FLAG_MUTABLE is needed on Android 12+ so the system can add status extras to the
      // broadcast; earlier versions have no such flag, hence 0.
      val flags = PendingIntent.FLAG_UPDATE_CURRENT or
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          PendingIntent.FLAG_MUTABLE
        } else {
          0
        }
      val pendingIntent = PendingIntent.getBroadcast(
        ctx,
        sessionId,
        callbackIntent,
        flags
      )
      session.commit(pendingIntent.intentSender)
    } catch (e: Exception) {
      try {
        session.abandon()
      } catch (_: Exception) {
      }
      throw e
    } finally {
      try {
        session.close()
      } catch (_: Exception) {
      }
    }
  }
}
