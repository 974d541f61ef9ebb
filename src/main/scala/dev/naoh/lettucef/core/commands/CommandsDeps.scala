package dev.naoh.lettucef.core.commands

import cats.effect.Async

/**
 * What every commands trait needs; a concrete commands class fills it.
 */
trait CommandsDeps[F[_], K, V] {
  protected implicit def F: Async[F]
}
