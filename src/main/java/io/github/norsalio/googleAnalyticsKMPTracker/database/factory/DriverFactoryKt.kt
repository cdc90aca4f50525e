@file:JvmName("DriverFactoryKt")

package io.github.norsalio.googleAnalyticsKMPTracker.database.factory

import io.github.norsalio.googleAnalyticsKMPTracker.schema.CacheDatabase

internal suspend fun createDatabase(driverFactory: DriverFactory, dbName: String): CacheDatabase {
    // Version is part of the database file name
    val version = 8
    val driver = driverFactory.createDriver(dbName, version)
    return CacheDatabase(driver)
}
