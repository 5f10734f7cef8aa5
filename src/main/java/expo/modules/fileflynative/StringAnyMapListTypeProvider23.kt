package expo.modules.fileflynative

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns type metadata for an argument
 */
private object StringAnyMapListTypeProvider23 : () -> KType {
  /**
   * Each list element is a map whose values may be null.
   */
  override fun invoke(): KType = typeOf<List<Map<String, Any?>>>()
}
