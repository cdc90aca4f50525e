/*
 * Sets the process-wide ContextObject before calling createDatabase, which needs it, and always
 * opens the database under the name "test".
 */
package io.github.norsalio.googleAnalyticsKMPTracker.schema

import io.github.norsalio.googleAnalyticsKMPTracker.context.ContextObject
import io.github.norsalio.googleAnalyticsKMPTracker.database.factory.DriverFactory
import io.github.norsalio.googleAnalyticsKMPTracker.database.factory.createDatabase
import org.robolectric.RuntimeEnvironment
import java.lang.ref.WeakReference

/** Opens the database as the tracker does, on Robolectric's application. */
suspend fun openDatabase(): CacheDatabase {
    ContextObject.context = WeakReference(RuntimeEnvironment.getApplication())
    // CreateDatabaseTest expects "test" to appear in the file name.
    return createDatabase(DriverFactory(), "test")
}
