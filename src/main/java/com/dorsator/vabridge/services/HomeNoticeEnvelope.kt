/*
 * A serializable wrapper whose data field defaults to an empty HomeNoticePayload when it is
 * absent.
 */
package com.dorsator.vabridge.services

import kotlinx.serialization.Serializable

@Serializable
internal data class HomeNoticeEnvelope(
    val data: HomeNoticePayload = HomeNoticePayload(),
)
