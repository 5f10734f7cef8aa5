/*
 * Forwards each receive progress count to JavaScript as an onBulkProgress event under the
 * listener's fixed session id.
 */
package expo.modules.fileflynative

internal class BulkReceiveProgressListener(
  private val module: FileFlyNativeModule,
  private val sessionId: String,
) : (Long) -> Unit {
  override fun invoke(bytes: Long) {
    // Bytes go out as a Double; counts above 2^53 lose precision in the conversion.
    module.sendEvent("onBulkProgress", mapOf("sessionId" to sessionId, "bytes" to bytes.toDouble()))
  }
}
