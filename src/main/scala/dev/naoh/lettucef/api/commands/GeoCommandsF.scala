package dev.naoh.lettucef.api.commands

/**
 * The API of the geo commands.
 */
trait GeoCommandsF[F[_], K, V]
