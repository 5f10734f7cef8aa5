/*
 * Reports a receive failure to JavaScript as an onBulkError event, keyed by the session this
 * listener was created for.
 */
package expo.modules.fileflynative

internal class BulkReceiveErrorListener(
  private val module: FileFlyNativeModule,
  private val sessionId: String,
) : (String) -> Unit {
  override fun invoke(message: String) {
    // The message is passed through unchanged, tagged with its session id.
    module.sendEvent("onBulkError", mapOf("sessionId" to sessionId, "message" to message))
  }
}
