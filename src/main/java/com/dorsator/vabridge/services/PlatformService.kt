/*
 * Contract for each importing platform: check the saved credentials and list activities in a date
 * range.
 */
package com.dorsator.vabridge.services

import com.dorsator.vabridge.core.ActivityRecord
import com.dorsator.vabridge.core.DateRangeSelection

interface PlatformService {
    suspend fun verifyStoredCredentials(): Boolean
    suspend fun fetchActivities(range: DateRangeSelection): List<ActivityRecord>
}
