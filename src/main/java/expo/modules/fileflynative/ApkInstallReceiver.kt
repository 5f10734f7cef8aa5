/*
 * Handles the result broadcast of a PackageInstaller session. When the system asks for user
 * confirmation, it launches the confirmation activity attached to the broadcast; otherwise it only
 * logs success or failure.
 */
package expo.modules.fileflynative

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log

class ApkInstallReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // A missing status extra defaults to STATUS_FAILURE, so an unexpected broadcast lands in the
    // failure branch and is logged.
    val status = intent.getIntExtra(
      PackageInstaller.EXTRA_STATUS,
      PackageInstaller.STATUS_FAILURE
    )
    when (status) {
      PackageInstaller.STATUS_PENDING_USER_ACTION -> {
        val confirm = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        } else {
          @Suppress("DEPRECATION")
          intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        }) ?: return
        // NEW_TASK is required because a receiver's context is not an activity.
        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
          context.startActivity(confirm)
        } catch (e: Exception) {
          Log.e("FileFlyApkInstall", "Failed to open install confirmation", e)
        }
      }
      PackageInstaller.STATUS_SUCCESS -> {
        Log.i("FileFlyApkInstall", "Install succeeded")
      }
      else -> {
        val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        Log.e("FileFlyApkInstall", "Install failed: ${msg ?: "status=$status"}")
      }
    }
  }
}
