/*
 * Each instance is bound to one sending session id, so every onBulkProgress event it emits can be
 * matched to that transfer on the JavaScript side.
 */
package expo.modules.fileflynative

// Forwards bulk transfer progress to JS as an event
internal class BulkSendProgressListener(
  private val module: FileFlyNativeModule,
  private val sessionId: String,
) : (Long) -> Unit {
  override fun invoke(bytes: Long) {
    // Bytes go out as a Double; counts above 2^53 lose precision in the conversion.
    module.sendEvent("onBulkProgress", mapOf("sessionId" to sessionId, "bytes" to bytes.toDouble()))
  }
}
