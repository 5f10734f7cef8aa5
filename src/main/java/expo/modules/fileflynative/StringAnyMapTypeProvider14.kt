package expo.modules.fileflynative

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns type metadata for an argument
 */
private object StringAnyMapTypeProvider14 : () -> KType {
  /**
   * Map values are typed nullable Any, so entries may hold null.
   */
  override fun invoke(): KType = typeOf<Map<String, Any?>>()
}
