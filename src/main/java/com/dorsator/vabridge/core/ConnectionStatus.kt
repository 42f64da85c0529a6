/*
 * Immutable session snapshot: state, credential flag, account, tokens and verification time; the
 * defaults mean Unknown with nothing saved.
 */
package com.dorsator.vabridge.core

data class ConnectionStatus(
    val state: SessionState = SessionState.Unknown,
    val hasSavedCredentials: Boolean = false,
    val accountName: String? = null,
    val message: String? = null,
    val lastVerifiedAtEpochSeconds: Long? = null,
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val loginName: String? = null,
)
