/*
 * Turns a notification action and optional transfer id into an onTransferNotificationAction event
 * sent through the module.
 */
package expo.modules.fileflynative

internal class TransferNotificationActionListener(
  private val module: FileFlyNativeModule,
) : (String, String?) -> Unit {
  override fun invoke(action: String, transferId: String?) {
    // A null transferId becomes an empty string, so the event payload always carries a string.
    module.sendEvent(
      "onTransferNotificationAction",
      mapOf(
        "action" to action,
        "transferId" to (transferId ?: "")
      )
    )
  }
}
