/*
 * Immutable record of one cached event blob, keyed by `uuid`, with its measurement id and event
 * time.
 */
package io.github.norsalio.googleAnalyticsKMPTracker.schema

public data class TrackingCache(
  public val uuid: String,
  public val measurementId: String,
  public val eventDateInMs: Long,
  public val `event`: ByteArray,
)
