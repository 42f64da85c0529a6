/*
 * Three language choices as plain constants: System, ZhHans or English.
 */
package com.dorsator.vabridge.core

enum class AppLanguagePreference {
    System,
    ZhHans,
    English,
}
