/*
 * Builds the SQLDelight-backed `CacheDatabase` on a given `SqlDriver` and defines its asynchronous
 * schema. The `KClass` extensions hand callers the schema object and a factory, both routed to
 * `CacheDatabaseImpl`. The implementation passes one driver to both of its query objects and to
 * the inherited suspending transacter, so queries and transactions go through the same driver.
 * Schema version 1 creates two tables, each with one index.
 */
package io.github.norsalio.googleAnalyticsKMPTracker.schema.database

import app.cash.sqldelight.SuspendingTransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import io.github.norsalio.googleAnalyticsKMPTracker.schema.CacheDatabase
import io.github.norsalio.googleAnalyticsKMPTracker.schema.PersistingPreferenceQueries
import io.github.norsalio.googleAnalyticsKMPTracker.schema.TrackingCacheQueries
import kotlin.reflect.KClass

/**
 * Lets callers reach the schema through `CacheDatabase::class` without naming the implementation
 * class.
 */
internal val KClass<CacheDatabase>.schema: SqlSchema<QueryResult.AsyncValue<Unit>>
  get() = CacheDatabaseImpl.Schema

internal fun KClass<CacheDatabase>.newInstance(driver: SqlDriver): CacheDatabase =
    CacheDatabaseImpl(driver)

internal class CacheDatabaseImpl(
  driver: SqlDriver,
) : SuspendingTransacterImpl(driver), CacheDatabase {
  public override val persistingPreferenceQueries: PersistingPreferenceQueries =
      PersistingPreferenceQueries(driver)

  public override val trackingCacheQueries: TrackingCacheQueries = TrackingCacheQueries(driver)

  public object Schema : SqlSchema<QueryResult.AsyncValue<Unit>> {
    public override val version: Long
      get() = 1

    // Each statement is awaited before the next, so both tables exist before their indexes are
    // created; the trailing 0 means no bound parameters.
    public override fun create(driver: SqlDriver): QueryResult.AsyncValue<Unit> = QueryResult.AsyncValue {
      driver.execute(null, """
          |CREATE TABLE persistingPreference (
          |  key TEXT PRIMARY KEY NOT NULL,
          |  scope TEXT NOT NULL,
          |  value TEXT
          |)
          """.trimMargin(), 0).await()
      driver.execute(null, """
          |CREATE TABLE trackingCache (
          |    uuid TEXT PRIMARY KEY NOT NULL,
          |    measurementId TEXT NOT NULL,
          |    eventDateInMs INTEGER NOT NULL,
          |    event BLOB NOT NULL
          |)
          """.trimMargin(), 0).await()
      driver.execute(null, "CREATE INDEX persistingPreference_key ON persistingPreference(key)", 0).await()
      driver.execute(null, "CREATE INDEX trackingCache_key ON trackingCache(uuid)", 0).await()
    }

    // With version 1 as the only version, migrate does nothing and never invokes the
    // `AfterVersion` callbacks.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.AsyncValue<Unit> = QueryResult.AsyncValue {
    }
  }
}
