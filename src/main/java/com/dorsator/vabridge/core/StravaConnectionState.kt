/*
 * Lists the five connection states a StravaAuthState can hold; Disconnected is its default.
 */
package com.dorsator.vabridge.core

enum class StravaConnectionState {
    Connected,
    Expired,
    Revoked,
    Disconnected,
    ReconnectRequired,
}
