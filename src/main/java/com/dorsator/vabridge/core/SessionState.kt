package com.dorsator.vabridge.core

/**
 * Session states, which L10n.sessionState turns into localized display labels.
 */
enum class SessionState {
    Unknown,
    Verifying,
    Available,
    Unavailable,
}
