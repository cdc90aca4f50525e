@file:JvmName("CacheDatabaseImplKt")

package io.github.norsalio.googleAnalyticsKMPTracker.schema.database

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import io.github.norsalio.googleAnalyticsKMPTracker.schema.CacheDatabase
import kotlin.reflect.KClass

/**
 * Exposes the schema through CacheDatabase::class, keeping the implementation internal.
 */
internal val KClass<CacheDatabase>.schema: SqlSchema<QueryResult.AsyncValue<Unit>>
  get() = CacheDatabaseImpl.Schema

/**
 * Each call creates a new instance.
 */
internal fun KClass<CacheDatabase>.newInstance(driver: SqlDriver): CacheDatabase =
    CacheDatabaseImpl(driver)
