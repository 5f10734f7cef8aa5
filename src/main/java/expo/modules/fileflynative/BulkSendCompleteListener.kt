/*
 * Emits onBulkComplete for the sending session when the transfer's completion callback fires.
 */
package expo.modules.fileflynative

internal class BulkSendCompleteListener(
  private val module: FileFlyNativeModule,
  private val sessionId: String,
) : () -> Unit {
  override fun invoke() {
    // Completion carries only the session id, with no byte total.
    module.sendEvent("onBulkComplete", mapOf("sessionId" to sessionId))
  }
}
