/*
 * Immutable holder for one nullable string value, `value_`.
 */
package io.github.norsalio.googleAnalyticsKMPTracker.schema

public data class SelectPreference(
  public val value_: String?,
)
