package com.dorsator.vabridge.services

/**
 * Distinguishes text responses from binary ones.
 */
internal enum class GarminInternationalWebResponseKind {
    Text,
    Binary,
}
