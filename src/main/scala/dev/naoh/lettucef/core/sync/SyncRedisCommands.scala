package dev.naoh.lettucef.core.sync

import cats.effect.Async
import io.lettuce.core.api.async.RedisAsyncCommands

/**
 * Runs the commands over a connection's async commands, each F waiting for the reply.
 */
class SyncRedisCommands[F[_], K, V](protected val underlying: RedisAsyncCommands[K, V])(
  implicit protected val F: Async[F],
) extends GeoCommands[F, K, V]
