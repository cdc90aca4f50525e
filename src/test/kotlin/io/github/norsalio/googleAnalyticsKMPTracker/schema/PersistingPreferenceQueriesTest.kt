/*
 * Exercises the preference queries, whose rows hold a key, an optional value and a scope. Rows are
 * read by key and scope or by scope, and deleted one at a time or a scope at a time. The second
 * test shows that the key alone identifies a row, so saving it again replaces the old value, even
 * across scopes.
 */
package io.github.norsalio.googleAnalyticsKMPTracker.schema

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PersistingPreferenceQueriesTest {
    @Test
    fun savesReadsAndDeletesPreferencesByScope() = runBlocking {
        val queries = openDatabase().persistingPreferenceQueries
        queries.insertPreference("clientId", "c-1", "tracker")
        // A null value is stored and read back as null rather than as a missing row.
        queries.insertPreference("optOut", null, "tracker")
        queries.insertPreference("session", "s-1", "session")

        assertEquals("c-1", queries.selectPreference("clientId", "tracker").executeAsOne().value_)
        assertNull(queries.selectPreference("optOut", "tracker").executeAsOne().value_)
        assertEquals(
            listOf(PersistingPreference("clientId", "tracker", "c-1"), PersistingPreference("optOut", "tracker", null)),
            queries.selectAllPreferences("tracker").executeAsList().sortedBy { it.key },
        )

        // Delete calls return the number of rows removed.
        assertEquals(1L, queries.deletePreference("clientId", "tracker"))
        assertNull(queries.selectPreference("clientId", "tracker").executeAsOneOrNull())
        // Only optOut remains in "tracker" once clientId is gone, hence 1.
        assertEquals(1L, queries.deleteAllPreferences("tracker"))
        assertEquals(1L, queries.deleteAllPreferencesWithScope("session"))
        assertEquals(0, queries.selectAllPreferences("session").executeAsList().size)
    }

    @Test
    fun aSavedKeyReplacesItsRowAndClearingAScopeKeepsTheOthers() = runBlocking {
        val queries = openDatabase().persistingPreferenceQueries
        queries.insertPreference("clientId", "c-1", "tracker")
        // The second insert of clientId replaces the first instead of adding a row.
        queries.insertPreference("clientId", "c-2", "tracker")
        queries.insertPreference("session", "s-1", "session")
        assertEquals(listOf(PersistingPreference("clientId", "tracker", "c-2")), queries.selectAllPreferences("tracker").executeAsList())

        queries.deleteAllPreferences("tracker")
        // Clearing "tracker" leaves the "session" scope untouched.
        assertEquals("s-1", queries.selectPreference("session", "session").executeAsOne().value_)

        // The key alone is the primary key: the same key under another scope moves the row.
        queries.insertPreference("session", "s-2", "other")
        assertNull(queries.selectPreference("session", "session").executeAsOneOrNull())
        assertEquals("s-2", queries.selectPreference("session", "other").executeAsOne().value_)
    }
}
