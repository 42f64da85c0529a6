/*
 * Maps an app-state flow so that each state it collects emits the language resolved from that
 * state's language preference.
 */
package com.dorsator.vabridge.ui

import com.dorsator.vabridge.core.AppState
import com.dorsator.vabridge.core.L10n
import com.dorsator.vabridge.core.ResolvedAppLanguage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ResolvedLanguageFlow(
    private val source: Flow<AppState>,
) : Flow<ResolvedAppLanguage> {
    override suspend fun collect(collector: FlowCollector<ResolvedAppLanguage>) {
        // Resolution runs once for every upstream state, so states with the same preference emit
        // the same value again.
        source.collect { collector.emit(L10n.resolve(it.languagePreference)) }
    }
}
