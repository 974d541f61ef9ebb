package dev.naoh.lettucef.api.models.geo

import io.lettuce.core.GeoCoordinates

/**
 * A member found by a geo query; each Option is set only where the GeoArgs asked for it.
 */
case class GeoWithin[V](
  member: V,
  distance: Option[Double],
  geohash: Option[Long],
  coordinates: Option[GeoCoordinates],
)

object GeoWithin {
  def from[V](x: io.lettuce.core.GeoWithin[V]): GeoWithin[V] =
    GeoWithin(x.getMember, Option(x.getDistance).map(Double2double), Option(x.getGeohash).map(Long2long), Option(x.getCoordinates))
}
