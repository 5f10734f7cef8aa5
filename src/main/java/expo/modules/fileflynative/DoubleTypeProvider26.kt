package expo.modules.fileflynative

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns type metadata for an argument
 */
private object DoubleTypeProvider26 : () -> KType {
  /**
   * Reports Kotlin's non-null Double type for this argument slot.
   */
  override fun invoke(): KType = typeOf<Double>()
}
