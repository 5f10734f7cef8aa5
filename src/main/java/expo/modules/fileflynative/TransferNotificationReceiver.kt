package expo.modules.fileflynative

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives notification action taps: Cancel is routed to the
 * FileFlyNativeModule, Dismiss stops the foreground progress service.
 */
class TransferNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        // Null for Dismiss, whose intent carries no transfer id; it is passed through as is for
        // Cancel.
        val transferId = intent.getStringExtra(
            TransferForegroundService.EXTRA_TRANSFER_ID
        )
        // Unknown actions are ignored.
        when (action) {
            TransferForegroundService.ACTION_CANCEL -> {
                // Cancelling is left to the module. This receiver does not stop the service
                // itself.
                FileFlyNativeModule.dispatchNotificationAction("cancel", transferId)
            }
            TransferForegroundService.ACTION_DISMISS -> {
                // Stop only the foreground progress service.
                TransferForegroundService.stop(context)
            }
        }
    }
}
