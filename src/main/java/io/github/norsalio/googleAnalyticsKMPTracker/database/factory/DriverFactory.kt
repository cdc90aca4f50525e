/*
 * Builds the Android SQLDelight driver and the cache database on top of it. The driver takes the
 * Android context from ContextObject, so that context must be set before createDatabase runs.
 */
package io.github.norsalio.googleAnalyticsKMPTracker.database.factory

import android.content.Context
import app.cash.sqldelight.async.coroutines.synchronous
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import io.github.norsalio.googleAnalyticsKMPTracker.context.ContextObject
import io.github.norsalio.googleAnalyticsKMPTracker.schema.CacheDatabase

public actual class DriverFactory {
    public actual suspend fun createDriver(dbName: String, dbVersion: Int): SqlDriver {
        // Throws IllegalArgumentException when no context is stored or its reference has been
        // cleared.
        val context: Context = requireNotNull(ContextObject.context?.get()) { "Context can't be null" }
        // With dbName "events" and version 8 the file is
        // "events-googleAnalytics-kmp-tracker-8.db", so changing the version opens a separate
        // file.
        return AndroidSqliteDriver(
            schema = CacheDatabase.Schema.synchronous(),
            context = context,
            name = "$dbName-googleAnalytics-kmp-tracker-$dbVersion.db",
        )
    }
}

internal suspend fun createDatabase(driverFactory: DriverFactory, dbName: String): CacheDatabase {
    // Version is part of the database file name
    val version = 8
    val driver = driverFactory.createDriver(dbName, version)
    return CacheDatabase(driver)
}
