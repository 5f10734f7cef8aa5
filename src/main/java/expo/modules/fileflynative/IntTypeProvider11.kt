package expo.modules.fileflynative

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns type metadata for an argument
 */
private object IntTypeProvider11 : () -> KType {
  /**
   * Reports Kotlin's non-null Int type for this argument slot.
   */
  override fun invoke(): KType = typeOf<Int>()
}
