package com.dorsator.vabridge.ui

import com.dorsator.vabridge.core.HomeNotice

/**
 * Hidden only when dismissible and its key equals dismissedKey.
 */
internal fun visibleHomeNotice(
    notice: HomeNotice?,
    dismissedKey: String?,
): HomeNotice? = notice?.takeUnless { candidate ->
    candidate.dismissible && candidate.dismissalKey == dismissedKey
}
