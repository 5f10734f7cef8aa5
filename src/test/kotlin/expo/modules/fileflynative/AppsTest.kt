/*
 * Checks the module's installed-app, icon and APK-install calls against a Robolectric package
 * manager and the package installer. Fixtures copy bundled test APKs into app storage and register
 * packages that each have a launcher activity. Each test then calls the module by name and
 * inspects the result, the next started activity or the installer's sessions.
 */
package expo.modules.fileflynative

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import expo.modules.kotlin.ModuleHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppsTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = ModuleHost(FileFlyNativeModule(), app)
  /**
   * packages fakes installed apps, icons and the install permission; installer is the
   * PackageInstaller whose sessions the install tests count.
   */
  private val packages = shadowOf(app.packageManager)
  private val installer = app.packageManager.packageInstaller

  /**
   * Copies a bundled APK resource to its own file in app storage, using the base APK unless a
   * split is named; a missing resource fails on the non-null assertion.
   */
  private fun apk(name: String, resource: String = "base") = File(app.filesDir, name).apply {
    writeBytes(ClassLoader.getSystemResourceAsStream("apk/$resource.apk")!!.readBytes())
  }

  /** Installs an app with a launcher activity, as the system's package manager would list it. */
  private fun install(packageName: String, label: String, flags: Int, vararg apks: File) {
    packages.installPackage(PackageInfo().apply {
      this.packageName = packageName
      applicationInfo = ApplicationInfo().apply {
        this.packageName = packageName
        nonLocalizedLabel = label
        this.flags = flags
        sourceDir = apks[0].path
        splitSourceDirs = apks.drop(1).map { it.path }.toTypedArray()
      }
    })
    // Every fixture gets a MAIN/LAUNCHER activity, so the expected list below differs only by
    // system flags.
    val launcher = ComponentName(packageName, "$packageName.Main")
    packages.addActivityIfNotPresent(launcher)
    packages.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
  }

  @Test
  fun listsLaunchableUserAppsWithTheirApks() {
    val zeta = listOf(apk("zeta.apk"), apk("zeta-split.apk", "split"))
    install("com.example.zeta", "Zeta", 0, *zeta.toTypedArray())
    install("com.example.alpha", "alpha", 0, apk("alpha.apk"))
    install("com.example.maps", "Maps", ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP, apk("maps.apk"))
    install("com.example.clock", "Clock", ApplicationInfo.FLAG_SYSTEM, apk("clock.apk"))

    val apps = (host.call("getInstalledApps") as List<*>).map { it as Map<*, *> }
    // The order alpha, Maps, Zeta shows the names are sorted without regard to case. Clock is
    // absent as a system app that was never updated, while Maps stays as an updated system app.
    assertEquals(listOf("alpha", "Maps", "Zeta"), apps.map { it["name"] })
    // splitCount is 2 for one base plus one split, so it counts every APK, and size is both
    // lengths summed as a Double.
    assertEquals(
      mapOf(
        "name" to "Zeta",
        "packageName" to "com.example.zeta",
        "sourceDir" to zeta[0].path,
        "apkPaths" to zeta.map { it.path },
        "splitCount" to 2,
        "size" to zeta.sumOf { it.length() }.toDouble(),
      ),
      apps[2],
    )
  }

  @Test
  fun givesAppIconsAsPng() {
    packages.setApplicationIcon("com.example.zeta", ColorDrawable(Color.BLUE))
    val icon = host.call("getAppIcon", "com.example.zeta") as String
    val png = Base64.decode(icon.removePrefix("data:image/png;base64,"), Base64.DEFAULT)
    assertEquals("data:image/png;base64,", icon.take(22))
    assertEquals("PNG", String(png, 1, 3))
    // A ColorDrawable has no intrinsic size, so the 96-pixel width comes from the module's own
    // rendering size; an unknown package gives null.
    assertEquals(96, BitmapFactory.decodeByteArray(png, 0, png.size).width)
    assertNull(host.call("getAppIcon", "com.example.unknown"))
  }

  private fun assertOpenedUnknownSources() {
    val opened = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, opened.action)
    assertEquals(Uri.parse("package:com.filefly.app"), opened.data)
  }

  @Test
  fun asksForTheInstallPermission() {
    packages.setCanRequestPackageInstalls(false)
    assertEquals(false, host.call("canRequestPackageInstalls"))
    assertEquals(true, host.call("openUnknownAppInstallSettings"))
    assertOpenedUnknownSources()
    // Without the permission, installApk starts no install and reports needsPermission, sending
    // the user to the same settings screen again.
    assertEquals(mapOf("ok" to false, "needsPermission" to true), host.call("installApk", apk("a.apk").path))
    assertOpenedUnknownSources()
    packages.setCanRequestPackageInstalls(true)
    assertEquals(true, host.call("canRequestPackageInstalls"))
  }

  @Test
  fun installsThroughACommittedSessionAndConfirmsWithTheUser() {
    packages.setCanRequestPackageInstalls(true)
    assertEquals(mapOf("ok" to true, "detail" to "Opened system installer"), host.call("installApk", apk("a.apk").path))
    // One committed session exists, and its package name com.example.sample comes from the bundled
    // APK, not from the file name a.apk.
    val session = installer.allSessions.single()
    assertEquals("com.example.sample", session.appPackageName)

    // The installer asks the user: it fills in the status PendingIntent with its confirmation screen.
    val status = PendingIntent.getBroadcast(
      app, session.sessionId, Intent(ApkInstaller.ACTION_INSTALL_STATUS).setPackage(app.packageName),
      PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE,
    )
    // The lookup above uses FLAG_NO_CREATE, so it finds only a PendingIntent the module registered
    // with the session id and the status action; otherwise it is null and send fails.
    val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
    status.send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm))
    // Idling the main looper delivers the broadcast, and the module must then start the
    // confirmation intent it carried.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)

    assertEquals(true, (host.call("installApks", listOf(apk("b.apk").path, apk("b-split.apk", "split").path)) as Map<*, *>)["ok"])
    assertEquals(2, installer.allSessions.size)
    assertEquals("com.example.sample", installer.allSessions.last().appPackageName)
  }

  @Test
  fun installsFromTheSharedAppsFolderWhenAContentUriCannotBeOpened() {
    packages.setCanRequestPackageInstalls(true)
    val uri = Uri.parse("content://com.example.files/shared/c.apk")
    // Reading the content URI throws as an expired grant would, which forces the fallback to the
    // same-named file in the shared apps folder.
    shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { throw SecurityException("Permission denial: grant expired") }
    File(Environment.getExternalStorageDirectory(), "FileFly/Apps/c.apk").apply { parentFile!!.mkdirs() }.writeBytes(apk("c.apk").readBytes())
    assertEquals(mapOf("ok" to true, "detail" to "Opened system installer"), host.call("installApk", uri.toString()))
    assertEquals("com.example.sample", installer.allSessions.single().appPackageName)
  }

  @Test
  fun rejectsFilesThatAreNotApks() {
    packages.setCanRequestPackageInstalls(true)
    // Twenty repetitions give 200 bytes that are not a zip, so the file exists and is not empty
    // yet fails as invalid_apk rather than file_not_found.
    val notApk = File(app.filesDir, "notes.apk").apply { writeText("not a zip ".repeat(20)) }
    assertEquals("invalid_apk", (host.call("installApk", notApk.path) as Map<*, *>)["error"])
    assertEquals("file_not_found", (host.call("installApk", File(app.filesDir, "gone.apk").path) as Map<*, *>)["error"])
    assertEquals(0, installer.allSessions.size)
  }
}
