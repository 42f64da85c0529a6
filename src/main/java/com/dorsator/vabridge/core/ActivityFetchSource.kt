/*
 * Sources an activity fetch can target; All spans every source.
 */
package com.dorsator.vabridge.core

enum class ActivityFetchSource {
    All, GarminChina, GarminInternational, MageneChina, Coros, IGPSPORT
}
