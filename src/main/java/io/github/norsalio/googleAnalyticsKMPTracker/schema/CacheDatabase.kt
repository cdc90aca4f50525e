package io.github.norsalio.googleAnalyticsKMPTracker.schema

import app.cash.sqldelight.SuspendingTransacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import io.github.norsalio.googleAnalyticsKMPTracker.schema.database.schema
import io.github.norsalio.googleAnalyticsKMPTracker.schema.database.newInstance

public interface CacheDatabase : SuspendingTransacter {
  public val trackingCacheQueries: TrackingCacheQueries

  public val persistingPreferenceQueries: PersistingPreferenceQueries

  public companion object {
    /**
     * Read through schema on every access, and its result is asynchronous, so creating the
     * tables must be awaited.
     */
    public val Schema: SqlSchema<QueryResult.AsyncValue<Unit>>
      get() = CacheDatabase::class.schema

    /**
     * Lets CacheDatabase(driver) be called like a constructor.
     */
    public operator fun invoke(driver: SqlDriver): CacheDatabase =
        CacheDatabase::class.newInstance(driver)
  }
}
