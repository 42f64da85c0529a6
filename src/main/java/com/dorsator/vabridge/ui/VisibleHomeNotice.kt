package com.dorsator.vabridge.ui

import com.dorsator.vabridge.core.HomeNotice

/**
 * Hidden only when dismissible and its key equals dismissalKey.
 */
internal fun visibleHomeNotice(
    notice: HomeNotice?,
    dismissalKey: String?,
): HomeNotice? = notice?.takeUnless { candidate ->
    candidate.dismissible && candidate.dismissalKey == dismissalKey
}
