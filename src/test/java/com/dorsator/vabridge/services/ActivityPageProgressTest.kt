/*
 * Exercises ActivityPageProgress. It is fed one page of activity ids at a time and answers whether
 * paging should stop, and it publishes each category's running row count on ActivityPageEvents.
 */
package com.dorsator.vabridge.services

import com.dorsator.vabridge.diagnostics.NoOpDiagnosticLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking

class ActivityPageProgressTest {
    /**
     * Each call builds a fresh tracker, because a tracker remembers the ids it has seen. consume
     * takes the page's ids, its row count and the page size, and a true result means stop.
     */
    private fun progress() = ActivityPageProgress("coros", NoOpDiagnosticLogger)
    private fun keys(from: Int) = (from until from + 20).map { it.toString() }

    @Test
    fun pagingStopsOnEachRule() {
        // A full new page with nothing else said goes on.
        assertFalse(progress().consume(keys(0), 20, 20))
        // One stop case per line: a short page (5 of 20 rows), the server saying there is no more,
        // an older item already known, and a declared total of 40 reached after two full pages.
        assertTrue(progress().consume(keys(0).take(5), 5, 20))
        assertTrue(progress().consume(keys(0), 20, 20, hasMore = false))
        assertTrue(progress().consume(keys(0), 20, 20, knownOlder = true))
        progress().let {
            assertFalse(it.consume(keys(0), 20, 20, total = 40))
            assertTrue(it.consume(keys(20), 20, 20, total = 40))
        }
        // A server that ignores the offset sends the same page again.
        progress().let {
            assertFalse(it.consume(keys(0), 20, 20))
            assertTrue(it.consume(keys(0), 20, 20))
        }
        // Rows without ids never count as a repeat.
        progress().let {
            assertFalse(it.consume(List(20) { "" }, 20, 20))
            assertFalse(it.consume(List(20) { "" }, 20, 20))
        }
    }

    @Test
    fun publishesTheRunningCountPerCategory() = runBlocking {
        // The collector is started undispatched, so collection is already under way when the first
        // consume runs.
        val events = async(start = CoroutineStart.UNDISPATCHED) { ActivityPageEvents.events.take(2).toList() }
        val tracker = progress()
        tracker.consume(keys(0), 20, 20)
        tracker.consume(keys(20).take(3), 3, 20)
        // The count is cumulative per category: 20 after the first page, then 20 + 3 = 23.
        assertEquals(listOf(ActivityPageEvent("coros", 20), ActivityPageEvent("coros", 23)), events.await())
    }
}
