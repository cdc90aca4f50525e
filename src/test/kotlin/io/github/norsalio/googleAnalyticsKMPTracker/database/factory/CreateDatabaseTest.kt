/*
 * Checks that opening the database through the shared helper puts a file on disk with working
 * preference and cache tables. It also checks that opening without a context is refused.
 */
package io.github.norsalio.googleAnalyticsKMPTracker.database.factory

import io.github.norsalio.googleAnalyticsKMPTracker.context.ContextObject
import io.github.norsalio.googleAnalyticsKMPTracker.schema.openDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CreateDatabaseTest {
    @Test
    fun opensTheVersionedFileWithBothTables() = runBlocking {
        val database = openDatabase()
        database.persistingPreferenceQueries.insertPreference("clientId", "c-1", "tracker")
        database.trackingCacheQueries.insertUuid("u-1", "G-1", 1000, byteArrayOf(1, 2))

        // The file name carries the "test" name that openDatabase passes in.
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("test-googleAnalytics-kmp-tracker-8.db").isFile)
        assertEquals("c-1", database.persistingPreferenceQueries.selectPreference("clientId", "tracker").executeAsOne().value_)
        // One row, because each test starts from an empty database.
        assertEquals(1L, database.trackingCacheQueries.count().executeAsOne())
    }

    @Test
    fun refusesToOpenWithoutContext() {
        // ContextObject is process-wide state that openDatabase sets, so it is cleared here
        // explicitly.
        ContextObject.context = null
        // The refusal must surface from inside the suspend call as IllegalArgumentException with
        // exactly this message.
        val error = assertThrows(IllegalArgumentException::class.java) {
            runBlocking { createDatabase(DriverFactory(), "app") }
        }
        assertEquals("Context can't be null", error.message)
    }
}
