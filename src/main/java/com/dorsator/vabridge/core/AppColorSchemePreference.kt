/*
 * Two-value choice between a Dark and a Light color scheme.
 */
package com.dorsator.vabridge.core

enum class AppColorSchemePreference {
    Dark,
    Light,
}
