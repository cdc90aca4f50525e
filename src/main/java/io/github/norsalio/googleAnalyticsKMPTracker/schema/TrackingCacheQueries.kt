/*
 * Runs SQL against the trackingCache table through a SQLDelight driver. Select methods return lazy
 * Query objects that bind their arguments and pass each cursor row to a caller's mapper or build a
 * TrackingCache. Suspend write methods run a statement, await the affected row count and then
 * notify listeners. Every query listens under the trackingCache table name, so any write here
 * marks each open query on that table as changed. The typed overloads delegate to the generic
 * mapper versions.
 */
package io.github.norsalio.googleAnalyticsKMPTracker.schema

import app.cash.sqldelight.Query
import app.cash.sqldelight.SuspendingTransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Extends SuspendingTransacterImpl so these suspend writes can be grouped inside its transaction
 * blocks.
 */
public class TrackingCacheQueries(
  driver: SqlDriver,
) : SuspendingTransacterImpl(driver) {
  /**
   * Columns are read by position 0 to 3 in SELECT order. The !! means a NULL in any column throws
   * NullPointerException when the row is mapped, so the mapper never sees it.
   */
  public fun <T : Any> selectUuid(
    uuid: String,
    measurementId: String,
    mapper: (
      uuid: String,
      measurementId: String,
      eventDateInMs: Long,
      event: ByteArray,
    ) -> T,
  ): Query<T> = SelectUuidQuery(uuid, measurementId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getBytes(3)!!
    )
  }

  public fun selectUuid(uuid: String, measurementId: String): Query<TrackingCache> =
      selectUuid(uuid, measurementId) { uuid_, measurementId_, eventDateInMs, event ->
    TrackingCache(
      uuid_,
      measurementId_,
      eventDateInMs,
      event
    )
  }

  /**
   * Rows come back oldest eventDateInMs first, capped at value. With value 50 and 120 cached rows,
   * the 50 earliest are returned.
   */
  public fun <T : Any> selectWithLimit(value: Long, mapper: (
      uuid: String,
      measurementId: String,
      eventDateInMs: Long,
      event: ByteArray,
    ) -> T): Query<T> = SelectWithLimitQuery(value) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getBytes(3)!!
    )
  }

  public fun selectWithLimit(value_: Long): Query<TrackingCache> = selectWithLimit(value_) { uuid,
      measurementId, eventDateInMs, event ->
    TrackingCache(
      uuid,
      measurementId,
      eventDateInMs,
      event
    )
  }

  /**
   * Matches any uuid in the collection whatever its measurementId, unlike selectUuid, which needs
   * both to match.
   */
  public fun <T : Any> selectUuids(uuid: Collection<String>, mapper: (
      uuid: String,
      measurementId: String,
      eventDateInMs: Long,
      event: ByteArray,
    ) -> T): Query<T> = SelectUuidsQuery(uuid) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getBytes(3)!!
    )
  }

  public fun selectUuids(uuid: Collection<String>): Query<TrackingCache> = selectUuids(uuid) {
      uuid_, measurementId, eventDateInMs, event ->
    TrackingCache(
      uuid_,
      measurementId,
      eventDateInMs,
      event
    )
  }

  /**
   * Takes no arguments, so it uses the library's Query factory with a fixed statement instead of a
   * custom inner class.
   */
  public fun <T : Any> selectAll(mapper: (
      uuid: String,
      measurementId: String,
      eventDateInMs: Long,
      event: ByteArray,
    ) -> T): Query<T> = Query(-456653745, arrayOf("trackingCache"), driver, "trackingCache.sq",
      "selectAll",
      "SELECT trackingCache.uuid, trackingCache.measurementId, trackingCache.eventDateInMs, trackingCache.event FROM trackingCache") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getBytes(3)!!
    )
  }

  public fun selectAll(): Query<TrackingCache> = selectAll { uuid, measurementId, eventDateInMs,
      event ->
    TrackingCache(
      uuid,
      measurementId,
      eventDateInMs,
      event
    )
  }

  /**
   * Yields a single row holding the total number of cached rows.
   */
  public fun count(): Query<Long> = Query(-1375490215, arrayOf("trackingCache"), driver,
      "trackingCache.sq", "count", "SELECT COUNT(*) FROM trackingCache") { cursor ->
    cursor.getLong(0)!!
  }

  public suspend fun insertUuid(
    uuid: String,
    measurementId: String,
    eventDateInMs: Long,
    event: ByteArray,
  ): Long {
    // INSERT OR REPLACE removes a row that clashes on a unique or primary key constraint and
    // writes this one, so inserting the same key again overwrites it instead of failing.
    val result = driver.execute(1351362058, """
        |INSERT OR REPLACE INTO trackingCache (uuid, measurementId, eventDateInMs, event)
        |VALUES (?, ?, ?,  ?)
        """.trimMargin(), 4) {
          bindString(0, uuid)
          bindString(1, measurementId)
          bindLong(2, eventDateInMs)
          bindBytes(3, event)
        }.await()
    // Notifying only after await lets listeners re-run their queries once the write has finished.
    notifyQueries(1351362058) { emit -> emit("trackingCache") }
    return result
  }

  public suspend fun deleteUuid(uuid: String): Long {
    val result = driver.execute(-2145181700, """DELETE FROM trackingCache WHERE uuid = ?""", 1) {
          bindString(0, uuid)
        }.await()
    notifyQueries(-2145181700) { emit -> emit("trackingCache") }
    return result
  }

  public suspend fun deleteUuids(uuid: Collection<String>): Long {
    // createArguments builds one placeholder per element, so the SQL text changes with the
    // collection size. For example, three uuids give (?, ?, ?).
    val uuidIndexes = createArguments(count = uuid.size)
    // A null identifier keeps the driver from caching this statement, because its text varies.
    // Each uuid is bound to its placeholder in iteration order.
    val result = driver.execute(null, "DELETE FROM trackingCache WHERE uuid IN $uuidIndexes", uuid.size) {
          uuid.forEachIndexed { index, uuid_ ->
            bindString(index, uuid_)
          }
        }.await()
    notifyQueries(-2076123145) { emit -> emit("trackingCache") }
    return result
  }

  public suspend fun deleteAll(): Long {
    val result = driver.execute(900612416, """DELETE FROM trackingCache""", 0).await()
    notifyQueries(900612416) { emit -> emit("trackingCache") }
    return result
  }

  public suspend fun deleteExpiredEvent(eventDateInMs: Long): Long {
    // The bound is inclusive: with 1000 as the cutoff, rows dated 999 and 1000 are removed and
    // 1001 is kept.
    val result = driver.execute(-1868503626, """DELETE FROM trackingCache WHERE eventDateInMs <= ?""", 1) {
          bindLong(0, eventDateInMs)
        }.await()
    notifyQueries(-1868503626) { emit -> emit("trackingCache") }
    return result
  }

  /**
   * Stores its bound arguments so each execute re-runs the same filter. The listener hooks attach
   * to the driver's table-level notifications, which the write methods fire through notifyQueries.
   */
  private inner class SelectUuidQuery<out T : Any>(
    public val uuid: String,
    public val measurementId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("trackingCache", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("trackingCache", listener = listener)
    }

    /**
     * The fixed identifier lets the driver reuse the prepared statement across executions.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1270759731, """SELECT trackingCache.uuid, trackingCache.measurementId, trackingCache.eventDateInMs, trackingCache.event FROM trackingCache WHERE uuid = ? AND measurementId = ?""",
        mapper, 2) {
      bindString(0, uuid)
      bindString(1, measurementId)
    }

    override fun toString(): String = "trackingCache.sq:selectUuid"
  }

  private inner class SelectWithLimitQuery<out T : Any>(
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("trackingCache", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("trackingCache", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-32930109, """
    |SELECT trackingCache.uuid, trackingCache.measurementId, trackingCache.eventDateInMs, trackingCache.event FROM trackingCache
    |ORDER BY eventDateInMs ASC
    |LIMIT ?
    """.trimMargin(), mapper, 1) {
      // LIMIT is bound as a parameter. SQLite treats a negative value as no upper bound, so every
      // row is returned.
      bindLong(0, value)
    }

    override fun toString(): String = "trackingCache.sq:selectWithLimit"
  }

  private inner class SelectUuidsQuery<out T : Any>(
    public val uuid: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("trackingCache", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("trackingCache", listener = listener)
    }

    /**
     * Placeholders are rebuilt on every execute so the statement matches the collection's size at
     * that moment.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val uuidIndexes = createArguments(count = uuid.size)
      return driver.executeQuery(null, """SELECT trackingCache.uuid, trackingCache.measurementId, trackingCache.eventDateInMs, trackingCache.event FROM trackingCache WHERE uuid IN $uuidIndexes""",
          mapper, uuid.size) {
        uuid.forEachIndexed { index, uuid_ ->
          bindString(index, uuid_)
        }
      }
    }

    override fun toString(): String = "trackingCache.sq:selectUuids"
  }
}
