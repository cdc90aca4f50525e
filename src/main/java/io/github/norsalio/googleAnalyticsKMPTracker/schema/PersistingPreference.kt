/*
 * Immutable row of the persistingPreference table: key, scope, and nullable value.
 */
package io.github.norsalio.googleAnalyticsKMPTracker.schema

public data class PersistingPreference(
  public val key: String,
  public val scope: String,
  public val value_: String?,
)
