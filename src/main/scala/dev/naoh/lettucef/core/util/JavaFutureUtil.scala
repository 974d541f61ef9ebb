package dev.naoh.lettucef.core.util

import cats.effect.Async
import io.lettuce.core.RedisFuture

object JavaFutureUtil {

  /**
   * Sends the command only when the returned F runs, and completes with its reply or error.
   */
  def toSync[F[_], A](future: => RedisFuture[A])(implicit F: Async[F]): F[A] =
    F.fromCompletableFuture(F.delay(future.toCompletableFuture))
}
