/*
 * Exercises the event cache queries. Events are keyed by uuid and looked up together with their
 * measurement id. They can be read singly, in sets or all at once, counted and deleted, and they
 * are read oldest first or dropped by date.
 */
package io.github.norsalio.googleAnalyticsKMPTracker.schema

import app.cash.sqldelight.Query
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackingCacheQueriesTest {
    /**
     * Each date gets uuid "u-<position>" and a one-byte event equal to its position, all under
     * G-1; for example, insertEvents(3000, 1000) makes u-0 at 3000 and u-1 at 1000.
     */
    private suspend fun TrackingCacheQueries.insertEvents(vararg dates: Long) =
        dates.forEachIndexed { index, date -> insertUuid("u-$index", "G-1", date, byteArrayOf(index.toByte())) }

    private fun Query<TrackingCache>.uuids() = executeAsList().map { it.uuid }

    @Test
    fun cachesReadsAndDeletesEvents() = runBlocking {
        val queries = openDatabase().trackingCacheQueries
        queries.insertEvents(3000, 1000, 2000, 4000)

        val event = queries.selectUuid("u-1", "G-1").executeAsOne()
        assertEquals(1000L, event.eventDateInMs)
        assertArrayEquals(byteArrayOf(1), event.event)
        // Unknown uuids such as "none" are simply absent; the result is sorted because row order
        // isn't under test.
        assertEquals(listOf("u-0", "u-2"), queries.selectUuids(setOf("u-0", "u-2", "none")).uuids().sorted())
        assertEquals(4, queries.selectAll().uuids().size)
        assertEquals(4L, queries.count().executeAsOne())

        assertEquals(1L, queries.deleteUuid("u-0"))
        // Returns 2 for the two rows removed, leaving only u-3.
        assertEquals(2L, queries.deleteUuids(setOf("u-1", "u-2")))
        assertEquals(listOf("u-3"), queries.selectAll().uuids())
        assertEquals(1L, queries.deleteAll())
        assertEquals(0L, queries.count().executeAsOne())
    }

    @Test
    fun aUuidIsFoundOnlyWithItsMeasurementIdAndReplacedOnInsert() = runBlocking {
        val queries = openDatabase().trackingCacheQueries
        queries.insertUuid("u-1", "G-1", 1000, byteArrayOf(1))
        // Same uuid and measurement id, so the second insert replaces the first, as the count of 1
        // and event byte 2 show.
        queries.insertUuid("u-1", "G-1", 2000, byteArrayOf(2))

        assertNull(queries.selectUuid("u-1", "G-2").executeAsOneOrNull())
        assertEquals(1L, queries.count().executeAsOne())
        assertArrayEquals(byteArrayOf(2), queries.selectUuid("u-1", "G-1").executeAsOne().event)
    }

    @Test
    fun theLimitGivesTheOldestFirstAndTheCutoffIsInclusive() = runBlocking {
        val queries = openDatabase().trackingCacheQueries
        queries.insertEvents(3000, 1000, 999, 1001)

        // Dates are u-0 3000, u-1 1000, u-2 999 and u-3 1001; the two oldest come back in date
        // order.
        assertEquals(listOf("u-2", "u-1"), queries.selectWithLimit(2).uuids())
        // The cutoff is inclusive: 999 and 1000 go, while 1001 stays.
        assertEquals(2L, queries.deleteExpiredEvent(1000))
        // A negative limit returns every remaining row, because SQLite treats it as no limit.
        assertEquals(listOf("u-3", "u-0"), queries.selectWithLimit(-1).uuids())
    }
}
