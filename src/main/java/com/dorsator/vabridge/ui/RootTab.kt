package com.dorsator.vabridge.ui

/**
 * Private, so only this file can refer to these tabs.
 */
private enum class RootTab { Home, Activities, Settings }
