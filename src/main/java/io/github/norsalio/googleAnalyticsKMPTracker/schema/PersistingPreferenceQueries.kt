/*
 * Wraps SQL on the persistingPreference table behind a SqlDriver. Reads return lazy Query objects
 * that run their SELECT only when executed, mapping cursor columns through a caller-supplied
 * lambda, and subscribe to changes keyed by the table name. Writes are suspend functions that
 * await the driver and then emit that same table name, so subscribed queries learn the data
 * changed and can re-run.
 */
package io.github.norsalio.googleAnalyticsKMPTracker.schema

import app.cash.sqldelight.Query
import app.cash.sqldelight.SuspendingTransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class PersistingPreferenceQueries(
  driver: SqlDriver,
) : SuspendingTransacterImpl(driver) {
  /**
   * Column 0 is the selected value, which may be null, so the mapper receives String?; nothing
   * runs until the Query is executed.
   */
  public fun <T : Any> selectPreference(
    key: String,
    scope: String,
    mapper: (value_: String?) -> T,
  ): Query<T> = SelectPreferenceQuery(key, scope) { cursor ->
    mapper(
      cursor.getString(0)
    )
  }

  /**
   * Wraps the single value column into SelectPreference through the generic overload.
   */
  public fun selectPreference(key: String, scope: String): Query<SelectPreference> =
      selectPreference(key, scope) { value_ -> SelectPreference(
    value_
  ) }

  /**
   * Cursor columns 0, 1 and 2 follow the SELECT order key, scope, value; key and scope are
   * force-unwrapped, so a null in either throws when a row is mapped.
   */
  public fun <T : Any> selectAllPreferences(scope: String,
      mapper: (
    key: String,
    scope: String,
    value_: String?,
  ) -> T): Query<T> = SelectAllPreferencesQuery(scope) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)
    )
  }

  /**
   * The lambda names its argument scope_ so it does not shadow this function's scope parameter.
   */
  public fun selectAllPreferences(scope: String): Query<PersistingPreference> =
      selectAllPreferences(scope) { key, scope_, value_ -> PersistingPreference(
    key,
    scope_,
    value_
  ) }

  public suspend fun insertPreference(
    key: String,
    value_: String?,
    scope: String,
  ): Long {
    // With OR REPLACE, a row that clashes on a uniqueness constraint is removed and this one takes
    // its place instead of the insert failing.
    val result = driver.execute(1264649678,
        """
        |INSERT OR REPLACE INTO persistingPreference (key, value, scope)
        |VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          bindString(0, key)
          bindString(1, value_)
          bindString(2, scope)
        }.await()
    // Emitting only after the awaited write lets listeners on persistingPreference re-query and
    // see the new row; the identifier matches the execute call above.
    notifyQueries(1264649678) { emit ->
      emit("persistingPreference")
    }
    return result
  }

  public suspend fun deletePreference(key: String, scope: String): Long {
    // Removes only rows matching both key and scope; if none match, the table is unchanged but
    // listeners are still notified.
    val result = driver.execute(-474136000, """DELETE FROM persistingPreference WHERE key = ? AND scope = ?""", 2) {
          bindString(0, key)
          bindString(1, scope)
        }.await()
    notifyQueries(-474136000) { emit ->
      emit("persistingPreference")
    }
    return result
  }

  public suspend fun deleteAllPreferences(scope: String): Long {
    // Removes every row of the given scope and leaves other scopes untouched.
    val result = driver.execute(2144057724, """DELETE FROM persistingPreference WHERE scope = ?""", 1) {
          bindString(0, scope)
        }.await()
    notifyQueries(2144057724) { emit ->
      emit("persistingPreference")
    }
    return result
  }

  public suspend fun deleteAllPreferencesWithScope(scope: String): Long {
    // Runs the same DELETE as deleteAllPreferences under its own statement identifier.
    val result = driver.execute(672103186, """DELETE FROM persistingPreference WHERE scope = ?""", 1) {
          bindString(0, scope)
        }.await()
    notifyQueries(672103186) { emit ->
      emit("persistingPreference")
    }
    return result
  }

  /**
   * Keeps key and scope so each execute rebinds them, letting a re-run after a notification read
   * current data.
   */
  private inner class SelectPreferenceQuery<out T : Any>(
    public val key: String,
    public val scope: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on the same table name the write methods emit, which ties this query to their
     * notifications.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("persistingPreference", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("persistingPreference", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1373880401, """SELECT value FROM persistingPreference WHERE key = ? AND scope = ?""", mapper, 2) {
      bindString(0, key)
      bindString(1, scope)
    }

    override fun toString(): String = "persistingPreference.sq:selectPreference"
  }

  private inner class SelectAllPreferencesQuery<out T : Any>(
    public val scope: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Shares the table-name subscription with SelectPreferenceQuery, so any write to the table
     * notifies both.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("persistingPreference", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("persistingPreference", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1534248717, """SELECT persistingPreference.key, persistingPreference.scope, persistingPreference.value FROM persistingPreference WHERE scope = ?""", mapper, 1) {
          bindString(0, scope)
        }

    override fun toString(): String = "persistingPreference.sq:selectAllPreferences"
  }
}
