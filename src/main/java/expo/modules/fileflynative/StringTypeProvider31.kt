package expo.modules.fileflynative

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns type metadata for an argument
 */
private object StringTypeProvider31 : () -> KType {
  /**
   * Reports Kotlin's non-null String type for this argument slot.
   */
  override fun invoke(): KType = typeOf<String>()
}
