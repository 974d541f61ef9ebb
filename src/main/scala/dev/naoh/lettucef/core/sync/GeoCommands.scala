/*
 * Exposes Lettuce's asynchronous geo commands as effect values in F. Each method issues the call
 * on the underlying async API and passes the returned Java future to JavaFutureUtil.toSync to
 * obtain an F. It then maps the Java result into Scala types: boxed Long and Double results are
 * unboxed, nullable values become Option, Java lists become Seq or Set, and detailed hits are
 * converted with GeoWithin.from. The only shared state is the underlying command object that the
 * implementing class supplies.
 */
package dev.naoh.lettucef.core.sync

import cats.syntax.functor._
import dev.naoh.lettucef.api.commands.GeoCommandsF
import dev.naoh.lettucef.api.models.geo.GeoWithin
import dev.naoh.lettucef.core.commands.CommandsDeps
import dev.naoh.lettucef.core.util.{JavaFutureUtil, LettuceValueConverter}
import io.lettuce.core.api.async.RedisGeoAsyncCommands

import scala.jdk.CollectionConverters._

trait GeoCommands[F[_], K, V] extends CommandsDeps[F, K, V] with GeoCommandsF[F, K, V] {

  /**
   * Every method delegates here, so the implementing class must provide an initialized instance
   * before any command is run.
   */
  protected val underlying: RedisGeoAsyncCommands[K, V]

  def geoadd(key: K, longitude: Double, latitude: Double, member: V): F[Long] =
    // Long2long unboxes the java.lang.Long count that the command reports into a Scala Long.
    JavaFutureUtil.toSync(underlying.geoadd(key, longitude, latitude, member)).map(Long2long)

  def geoadd(key: K, longitude: Double, latitude: Double, member: V, args: io.lettuce.core.GeoAddArgs): F[Long] =
    JavaFutureUtil.toSync(underlying.geoadd(key, longitude, latitude, member, args)).map(Long2long)

  def geoadd(key: K, values: io.lettuce.core.GeoValue[V]*): F[Long] =
    JavaFutureUtil.toSync(underlying.geoadd(key, values: _*)).map(Long2long)

  def geoadd(key: K, args: io.lettuce.core.GeoAddArgs, values: io.lettuce.core.GeoValue[V]*): F[Long] =
    JavaFutureUtil.toSync(underlying.geoadd(key, args, values: _*)).map(Long2long)

  def geodist(key: K, from: V, to: V, unit: io.lettuce.core.GeoArgs.Unit): F[Option[Double]] =
    JavaFutureUtil.toSync(underlying.geodist(key, from, to, unit)).map { x =>
      // Option(x) turns a null distance into None rather than unboxing it. Redis returns nil when
      // the key or either member is missing.
      Option(x).map(Double2double)
    }

  def geohash(key: K, members: V*): F[Seq[Option[String]]] =
    JavaFutureUtil.toSync(underlying.geohash(key, members: _*)).map { x =>
      // The Java list keeps request order, so the n-th Option answers the n-th requested member.
      x.asScala.toSeq.map(LettuceValueConverter.fromValue)
    }

  def geopos(key: K, members: V*): F[Seq[Option[io.lettuce.core.GeoCoordinates]]] =
    JavaFutureUtil.toSync(underlying.geopos(key, members: _*)).map { x =>
      // A missing member yields null coordinates, which become None, so positions stay aligned
      // with the members passed in.
      x.asScala.toSeq.map(Option(_))
    }

  /**
   * toSet discards the reply's order and any duplicates. The GeoArgs overloads return an ordered
   * Seq instead.
   */
  def georadius(
    key: K,
    longitude: Double,
    latitude: Double,
    distance: Double,
    unit: io.lettuce.core.GeoArgs.Unit,
  ): F[Set[V]] = JavaFutureUtil
    .toSync(underlying.georadius(key, longitude, latitude, distance, unit)).map { x => x.asScala.toSet }

  def georadius(
    key: K,
    longitude: Double,
    latitude: Double,
    distance: Double,
    unit: io.lettuce.core.GeoArgs.Unit,
    geoArgs: io.lettuce.core.GeoArgs,
  ): F[Seq[GeoWithin[V]]] = JavaFutureUtil
    .toSync(underlying.georadius(key, longitude, latitude, distance, unit, geoArgs)).map { x =>
      // Server order is kept, which matters when geoArgs asks for sorting by distance.
      x.asScala.toSeq.map(GeoWithin.from)
    }

  /**
   * This store variant returns a count reported by the server rather than the matching members.
   */
  def georadius(
    key: K,
    longitude: Double,
    latitude: Double,
    distance: Double,
    unit: io.lettuce.core.GeoArgs.Unit,
    geoRadiusStoreArgs: io.lettuce.core.GeoRadiusStoreArgs[K],
  ): F[Long] = JavaFutureUtil
    .toSync(underlying.georadius(key, longitude, latitude, distance, unit, geoRadiusStoreArgs)).map(Long2long)

  def georadiusbymember(key: K, member: V, distance: Double, unit: io.lettuce.core.GeoArgs.Unit): F[Set[V]] = JavaFutureUtil
    .toSync(underlying.georadiusbymember(key, member, distance, unit)).map { x => x.asScala.toSet }

  def georadiusbymember(
    key: K,
    member: V,
    distance: Double,
    unit: io.lettuce.core.GeoArgs.Unit,
    geoArgs: io.lettuce.core.GeoArgs,
  ): F[Seq[GeoWithin[V]]] = JavaFutureUtil
    .toSync(underlying.georadiusbymember(key, member, distance, unit, geoArgs)).map { x =>
      x.asScala.toSeq.map(GeoWithin.from)
    }

  def georadiusbymember(
    key: K,
    member: V,
    distance: Double,
    unit: io.lettuce.core.GeoArgs.Unit,
    geoRadiusStoreArgs: io.lettuce.core.GeoRadiusStoreArgs[K],
  ): F[Long] = JavaFutureUtil
    .toSync(underlying.georadiusbymember(key, member, distance, unit, geoRadiusStoreArgs)).map(Long2long)

  /**
   * As with the plain georadius variants, the members come back as an unordered Set.
   */
  def geosearch(key: K, reference: io.lettuce.core.GeoSearch.GeoRef[K], predicate: io.lettuce.core.GeoSearch.GeoPredicate): F[Set[V]] =
    JavaFutureUtil.toSync(underlying.geosearch(key, reference, predicate)).map { x => x.asScala.toSet }

  def geosearch(
    key: K,
    reference: io.lettuce.core.GeoSearch.GeoRef[K],
    predicate: io.lettuce.core.GeoSearch.GeoPredicate,
    geoArgs: io.lettuce.core.GeoArgs,
  ): F[Seq[GeoWithin[V]]] = JavaFutureUtil.toSync(underlying.geosearch(key, reference, predicate, geoArgs)).map { x =>
    // Each raw hit is converted with GeoWithin.from, in the order the server returned them.
    x.asScala.toSeq.map(GeoWithin.from)
  }

  def geosearchstore(
    destination: K,
    key: K,
    reference: io.lettuce.core.GeoSearch.GeoRef[K],
    predicate: io.lettuce.core.GeoSearch.GeoPredicate,
    geoArgs: io.lettuce.core.GeoArgs,
    storeDist: Boolean,
  ): F[Long] =
    // storeDist is forwarded unchanged to Lettuce, and the resulting count is unboxed.
    JavaFutureUtil
      .toSync(underlying.geosearchstore(destination, key, reference, predicate, geoArgs, storeDist)).map(Long2long)
}
