package com.dorsator.vabridge.core

/**
 * Concrete app language chosen by L10n.resolve; isChinese is true only for ZhHans.
 */
enum class ResolvedAppLanguage {
    ZhHans,
    English;

    val isChinese: Boolean
        get() = this == ZhHans
}
