/*
 * Offers three GPS coordinate transform choices: automatic, always convert, or never convert.
 */
package com.dorsator.vabridge.core

enum class GPSCoordinateTransformMode {
    Automatic,
    AlwaysConvert,
    NeverConvert,
}
