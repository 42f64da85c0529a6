/*
 * Says whether a web fetch response is expected as text or as binary.
 */
package com.dorsator.vabridge.services

enum class GarminInternationalWebResponseKind {
    Text,
    Binary,
}
