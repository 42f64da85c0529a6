/*
 * One-argument function object: the activity id given to each call goes unchanged to
 * toggleActivity on the view model.
 */
package com.dorsator.vabridge.ui.screens

import com.dorsator.vabridge.ui.VaBridgeViewModel

/**
 * Bound reference taking an activity id.
 */
internal class ToggleActivityAction(private val viewModel: VaBridgeViewModel) : (String) -> Unit {
    override fun invoke(activityId: String) {
        viewModel.toggleActivity(activityId)
    }
}
