package io.github.norsalio.googleAnalyticsKMPTracker.context

import android.content.Context
import java.lang.ref.WeakReference

/**
 * Holds the app's Context, which the app sets before the database is opened.
 */
public object ContextObject {
    public var context: WeakReference<Context>? = null
}
