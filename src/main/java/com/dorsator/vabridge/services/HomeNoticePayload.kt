/*
 * Serializable holder for an optional active notice; a missing field decodes as null.
 */
package com.dorsator.vabridge.services

import com.dorsator.vabridge.core.HomeNotice
import kotlinx.serialization.Serializable

@Serializable
internal data class HomeNoticePayload(
    val activeNotice: HomeNotice? = null,
)
