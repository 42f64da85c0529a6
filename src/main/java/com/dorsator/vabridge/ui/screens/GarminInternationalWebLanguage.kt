/*
 * Holds a locale string paired with an Accept-Language header value.
 */
package com.dorsator.vabridge.ui.screens

data class GarminInternationalWebLanguage(
    val locale: String,
    val acceptLanguage: String,
)
