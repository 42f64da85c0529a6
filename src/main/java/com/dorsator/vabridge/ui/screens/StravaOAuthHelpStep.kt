/*
 * Holds one help step, a title and its text, with value equality from the data class.
 */
package com.dorsator.vabridge.ui.screens

internal data class StravaOAuthHelpStep(
    val title: String,
    val text: String,
)
