/*
 * Runs the tracker database end to end on Robolectric. It sets the context, opens the database as
 * "app", writes two preferences and two cached events, then reads both back and prints them
 * without asserting anything.
 */
package io.github.norsalio.googleAnalyticsKMPTracker

import io.github.norsalio.googleAnalyticsKMPTracker.context.ContextObject
import io.github.norsalio.googleAnalyticsKMPTracker.database.factory.DriverFactory
import io.github.norsalio.googleAnalyticsKMPTracker.database.factory.createDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.ref.WeakReference

/** The README's example: Robolectric plays the Android app. Run it with `mvn -q test -Dtest=ReadmeExample`. */
@RunWith(RobolectricTestRunner::class)
class ReadmeExample {
    @Test
    fun run() = runBlocking {
        // The app hands over its Context once.
        ContextObject.context = WeakReference(RuntimeEnvironment.getApplication())
        // createDatabase reads ContextObject, so the assignment above must come first;
        // CreateDatabaseTest shows that a null context is rejected.
        val database = createDatabase(DriverFactory(), "app")

        database.persistingPreferenceQueries.insertPreference("clientId", "5f1c", "tracker")
        database.persistingPreferenceQueries.insertPreference("sessionId", "42", "tracker")
        // Events are stored as raw bytes, here the UTF-8 encoding of a name, which is decoded
        // again when printed.
        database.trackingCacheQueries.insertUuid("e-1", "G-TEST", 1000, "page_view".encodeToByteArray())
        database.trackingCacheQueries.insertUuid("e-2", "G-TEST", 2000, "click".encodeToByteArray())

        database.persistingPreferenceQueries.selectAllPreferences("tracker").executeAsList().forEach(::println)
        // The limit query returns the oldest first, so e-1 (1000 ms) prints before e-2 (2000 ms).
        database.trackingCacheQueries.selectWithLimit(10).executeAsList().forEach {
            println("${it.uuid} ${it.measurementId} ${it.eventDateInMs} ${it.event.decodeToString()}")
        }
    }
}
