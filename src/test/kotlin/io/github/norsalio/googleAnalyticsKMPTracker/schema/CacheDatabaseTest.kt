/*
 * Checks two behaviours that span the whole database. A transaction that throws undoes its writes
 * to both tables, and a query's listeners hear only of writes to the table that query reads.
 */
package io.github.norsalio.googleAnalyticsKMPTracker.schema

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CacheDatabaseTest {
    @Test
    fun aThrowInsideATransactionRollsBackBothTables() = runBlocking {
        val database = openDatabase()
        // runCatching swallows the abort so the test goes on to the second transaction, which
        // succeeds.
        runCatching {
            database.transaction {
                database.persistingPreferenceQueries.insertPreference("clientId", "c-1", "tracker")
                database.trackingCacheQueries.insertUuid("u-1", "G-1", 1000, byteArrayOf(1))
                throw IllegalStateException("abort")
            }
        }
        database.transaction {
            database.persistingPreferenceQueries.insertPreference("clientId", "c-2", "tracker")
            database.trackingCacheQueries.insertUuid("u-2", "G-1", 1000, byteArrayOf(2))
        }

        // Only the second transaction's rows remain; neither c-1 nor u-1 survived the rollback.
        assertEquals(listOf("c-2"), database.persistingPreferenceQueries.selectAllPreferences("tracker").executeAsList().map { it.value_ })
        assertEquals(listOf("u-2"), database.trackingCacheQueries.selectAll().executeAsList().map { it.uuid })
    }

    @Test
    fun listenersAreToldOfWritesToTheirTableOnly() = runBlocking {
        val database = openDatabase()
        val told = mutableListOf<String>()
        // Listeners attach to queries, not tables; the count() query stands in for the cache table
        // here.
        database.persistingPreferenceQueries.selectAllPreferences("tracker").addListener { told += "preference" }
        database.trackingCacheQueries.count().addListener { told += "cache" }

        database.persistingPreferenceQueries.insertPreference("clientId", "c-1", "tracker")
        database.trackingCacheQueries.insertUuid("u-1", "G-1", 1000, byteArrayOf(1))
        database.trackingCacheQueries.deleteUuids(setOf("u-1"))

        // The list is checked straight after the writes, so each listener must run before its
        // write returns. The insert and the delete notify the cache listener once each, and cache
        // writes never reach the preference listener.
        assertEquals(listOf("preference", "cache", "cache"), told)
    }
}
