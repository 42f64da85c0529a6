/*
 * Names which end of a date range an open picker edits.
 */
package com.dorsator.vabridge.ui.screens

internal enum class DatePickerTarget { Start, End }
