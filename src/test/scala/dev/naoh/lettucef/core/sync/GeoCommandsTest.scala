/*
 * Integration tests that run the geo wrapper against a live Redis at REDIS_URI, or localhost by
 * default, over one shared connection. Each test clears its own geo-test key, fills it through the
 * wrapper, and blocks on every IO in turn, so commands reach the server in the order written.
 * Replies are checked as Scala shapes: Option where a value may be absent, and Set or Seq of
 * GeoWithin depending on whether GeoArgs are passed.
 */
package dev.naoh.lettucef.core.sync

import cats.effect.IO
import cats.effect.unsafe.implicits.global
import io.lettuce.core.GeoArgs.Unit.km
import io.lettuce.core._
import org.junit.Assert._
import org.junit.{AfterClass, Test}

class GeoCommandsTest {
  import GeoCommandsTest._

  /**
   * Blocks on the global runtime, so each command has finished before the next line builds
   * another.
   */
  private def run[A](fa: IO[A]): A = fa.unsafeRunSync()

  /**
   * Deletes through the raw sync commands rather than the wrapper, so leftovers from earlier runs
   * cannot skew the counts.
   */
  private def fresh(name: String): String = {
    connection.sync().del(s"geo-test:$name")
    s"geo-test:$name"
  }

  private def sicily(name: String): String = {
    val key = fresh(name)
    run(redis.geoadd(key, GeoValue.just(13.361389, 38.115556, "Palermo"), GeoValue.just(15.087269, 37.502669, "Catania")))
    key
  }

  /** Lettuce's builder returns a raw GeoRadiusStoreArgs. */
  private def storeIn(key: String) = GeoRadiusStoreArgs.Builder.store(key).asInstanceOf[GeoRadiusStoreArgs[String]]

  /**
   * The counts trace as follows: 1 for one new member; 0 because XX only updates, so Catania stays
   * absent; 2 for the new Catania and Trapani; and with CH, 2 for Palermo moved plus Agrigento
   * added.
   */
  @Test def geoaddReturnsTheCountsRedisGives(): Unit = {
    val key = fresh("add")
    assertEquals(1L, run(redis.geoadd(key, 13.361389, 38.115556, "Palermo")))
    assertEquals(0L, run(redis.geoadd(key, 15.087269, 37.502669, "Catania", GeoAddArgs.Builder.xx())))
    assertEquals(2L, run(redis.geoadd(key, GeoValue.just(15.087269, 37.502669, "Catania"), GeoValue.just(12.5, 38.0, "Trapani"))))
    assertEquals(2L, run(redis.geoadd(key, GeoAddArgs.Builder.ch(), GeoValue.just(1.0, 1.0, "Palermo"), GeoValue.just(13.6, 37.3, "Agrigento"))))
  }

  @Test def geodistIsTheDistanceOrNoneForAnAbsentMember(): Unit = {
    val key = sicily("dist")
    assertEquals(166.2742, run(redis.geodist(key, "Palermo", "Catania", km)).get, 0.001)
    assertEquals(None, run(redis.geodist(key, "Palermo", "Rome", km)))
  }

  @Test def geohashKeepsTheOrderAsked(): Unit =
    assertEquals(Seq(Some("sqdtr74hyu0"), None, Some("sqc8b49rny0")), run(redis.geohash(sicily("hash"), "Catania", "Rome", "Palermo")))

  @Test def geoposGivesTheCoordinatesAdded(): Unit = {
    val positions = run(redis.geopos(sicily("pos"), "Catania", "Nowhere", "Palermo"))
    assertEquals(None, positions(1))
    // flatten drops the None for Nowhere, leaving Catania then Palermo in the order asked, and the
    // tolerance allows for the small drift in the positions Redis stores.
    val coordinates = positions.flatten.flatMap(p => Seq(p.getX.doubleValue, p.getY.doubleValue)).toArray
    assertArrayEquals(Array(15.087269, 37.502669, 13.361389, 38.115556), coordinates, 1e-5)
  }

  @Test def georadiusFindsTheMembersAroundAPoint(): Unit = {
    val key = sicily("radius")
    assertEquals(Set("Catania"), run(redis.georadius(key, 15, 37, 100, km)))
    // From (15, 37), a 200 km radius also reaches Palermo at about 190 km, whereas 100 km held
    // only Catania, and asc puts the nearer member first.
    val found = run(redis.georadius(key, 15, 37, 200, km, GeoArgs.Builder.distance().asc()))
    assertEquals(Seq("Catania", "Palermo"), found.map(_.member))
    assertEquals(190.4424, found(1).distance.get, 0.001)
    assertEquals(1L, run(redis.georadius(key, 15, 37, 100, km, storeIn(s"$key:dest"))))
    assertEquals(Set("Catania"), run(redis.georadius(s"$key:dest", 15, 37, 100, km)))
  }

  @Test def georadiusbymemberFindsTheMembersAroundAMember(): Unit = {
    val key = sicily("bymember")
    assertEquals(Set("Palermo"), run(redis.georadiusbymember(key, "Palermo", 100, km)))
    val found = run(redis.georadiusbymember(key, "Catania", 200, km, GeoArgs.Builder.distance().desc()))
    assertEquals(Seq("Palermo", "Catania"), found.map(_.member))
    assertEquals(166.2742, found.head.distance.get, 0.001)
    assertEquals(2L, run(redis.georadiusbymember(key, "Palermo", 200, km, storeIn(s"$key:dest"))))
    assertEquals(Set("Palermo", "Catania"), run(redis.georadiusbymember(s"$key:dest", "Palermo", 200, km)))
  }

  @Test def geosearchGivesThePartsAskedFor(): Unit = {
    val key = sicily("search")
    assertEquals(Set("Palermo"), run(redis.geosearch(key, GeoSearch.fromMember("Palermo"), GeoSearch.byRadius(100, km))))
    val found = run(redis.geosearch(key, GeoSearch.fromCoordinates(15, 37), GeoSearch.byBox(400, 400, km), GeoArgs.Builder.hash().asc()))
    assertEquals(Seq("Catania", "Palermo"), found.map(_.member))
    // Only the hash was asked for, so distance and coordinates stay None.
    assertEquals((Some(3479447370796909L), None, None), (found.head.geohash, found.head.distance, found.head.coordinates))
  }

  @Test def geosearchstoreStoresWhatItFinds(): Unit = {
    val key = sicily("store")
    val near = GeoSearch.fromCoordinates[String](15, 37)
    assertEquals(1L, run(redis.geosearchstore(s"$key:dest", key, near, GeoSearch.byRadius(100, km), new GeoArgs(), false)))
    // A 500 km radius is wide enough for Palermo, so finding only Catania shows that just the 100
    // km result was stored.
    assertEquals(Set("Catania"), run(redis.geosearch(s"$key:dest", near, GeoSearch.byRadius(500, km))))
  }

  @Test def aCommandIsSentOnlyWhenItsEffectRuns(): Unit = {
    val key = fresh("lazy")
    // Building the IO must not send the command, and the None from geohash shows the key stayed
    // empty until run.
    val add = redis.geoadd(key, 13.361389, 38.115556, "Palermo")
    assertEquals(Seq(None), run(redis.geohash(key, "Palermo")))
    run(add)
    assertEquals(Seq(Some("sqc8b49rny0")), run(redis.geohash(key, "Palermo")))
  }

  @Test def aServerErrorFailsTheEffect(): Unit = {
    val key = fresh("wrongtype")
    connection.sync().set(key, "not a geo set")
    // If the effect succeeds, the Left pattern throws a MatchError, which also fails the test.
    val Left(error) = run(redis.geodist(key, "Palermo", "Catania", km).attempt)
    assertTrue(error.isInstanceOf[RedisCommandExecutionException] && error.getMessage.startsWith("WRONGTYPE"))
  }
}

object GeoCommandsTest {
  /**
   * One client and connection serve every test: the wrapper gets the async view and the tests use
   * the sync one.
   */
  private val client = RedisClient.create(sys.env.getOrElse("REDIS_URI", "redis://localhost:6379"))
  private val connection = client.connect()
  private val redis = new SyncRedisCommands[IO, String, String](connection.async())

  /**
   * Closes the connection before shutting down the client that opened it.
   */
  @AfterClass def close(): Unit = {
    connection.close()
    client.shutdown()
  }
}
