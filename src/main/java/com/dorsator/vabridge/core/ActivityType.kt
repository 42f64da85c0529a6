/*
 * Fixed set of seven activity kinds, from Run through Other.
 */
package com.dorsator.vabridge.core

enum class ActivityType {
    Run,
    Ride,
    Walk,
    Hike,
    Swim,
    Workout,
    Other,
}
