/*
 * Carries five optional name strings for an account, each null unless given.
 */
package com.dorsator.vabridge.services

data class GarminInternationalAccountNameFields(
    val fullName: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val displayName: String? = null,
    val userName: String? = null
)
