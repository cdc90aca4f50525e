/*
 * Platform-specific factory, declared with expect, that opens a SqlDriver for a given database
 * name and version.
 */
package io.github.norsalio.googleAnalyticsKMPTracker.database.factory

import app.cash.sqldelight.db.SqlDriver

public expect class DriverFactory {
    public suspend fun createDriver(dbName: String, dbVersion: Int): SqlDriver
}
