/*
 * Turns a Lettuce Value into an Option, None when it holds nothing.
 */
package dev.naoh.lettucef.core.util

import io.lettuce.core.Value

object LettuceValueConverter {
  def fromValue[A](value: Value[A]): Option[A] =
    if (value.hasValue) Some(value.getValue) else None
}
