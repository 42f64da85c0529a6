/*
 * Result of an OAuth callback: the auth state to store and whether to exchange the code.
 */
package com.dorsator.vabridge.services

import com.dorsator.vabridge.core.StravaAuthState

data class StravaOAuthCallbackDecision(
    val state: StravaAuthState,
    val shouldExchangeCode: Boolean,
)
