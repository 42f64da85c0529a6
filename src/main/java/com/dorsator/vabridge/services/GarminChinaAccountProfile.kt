/*
 * Picks a human-readable account name from profile JSON or from ready-made name fields. JSON is
 * mapped into GarminChinaAccountNameFields at the top level and under "userProfile", and the top
 * level is tried first. Every candidate passes through one normalizer that trims text and drops
 * empty or "null" values. The display-name lookups skip the ranking and return the first usable
 * displayName.
 */
package com.dorsator.vabridge.services

import org.json.JSONObject

object GarminChinaAccountProfile {
    // Display names that are only a UUID are not considered readable.
    private val UUID_PATTERN = Regex(
        "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[1-5][0-9a-fA-F]{3}-[89abAB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}$"
    )

    fun parseReadableAccountName(profile: JSONObject?): String? {
        profile ?: return null
        // The nested profile is consulted only when the top-level fields yield nothing readable.
        return parseReadableAccountName(
            profile = profile.toAccountNameFields(),
            nestedProfile = profile.optJSONObject("userProfile")?.toAccountNameFields()
        )
    }

    fun parseReadableAccountName(
        profile: GarminChinaAccountNameFields?,
        nestedProfile: GarminChinaAccountNameFields? = null
    ): String? {
        return parseFields(profile) ?: parseFields(nestedProfile)
    }

    /**
     * For each non-null profile in argument order, its own displayName is tried before the nested
     * userProfile one.
     */
    fun socialProfileLookupDisplayName(vararg profiles: JSONObject?): String? {
        return profiles.asSequence()
            .filterNotNull()
            .flatMap { profile ->
                sequenceOf(
                    profile.optString("displayName").normalized(),
                    profile.optJSONObject("userProfile")?.optString("displayName").normalized()
                )
            }
            .firstOrNull { it != null }
    }

    fun socialProfileLookupDisplayName(vararg displayNames: String?): String? {
        return displayNames.firstNotNullOfOrNull { it.normalized() }
    }

    private fun parseFields(profile: GarminChinaAccountNameFields?): String? {
        profile ?: return null
        // Priority is fullName, then first and last names joined with no separator ("Li" and "Wei"
        // give "LiWei"), then a non-UUID displayName, then userName.
        return listOf(
            profile.fullName,
            listOf(profile.firstName, profile.lastName)
                .mapNotNull { it.normalized() }
                .joinToString("")
                .takeUnless { it.isBlank() },
            profile.displayName.readableDisplayName(),
            profile.userName
        ).firstNotNullOfOrNull { it.normalized() }
    }

    private fun String?.readableDisplayName(): String? {
        // Normalizing before the UUID test means UUIDs padded with whitespace are rejected too.
        val normalized = normalized() ?: return null
        return normalized.takeUnless { UUID_PATTERN.matches(it) }
    }

    private fun String?.normalized(): String? {
        // Blank text and the word null in any letter case both count as missing.
        return this
            ?.trim()
            ?.takeUnless { it.isEmpty() || it.equals("null", ignoreCase = true) }
    }

    private fun JSONObject.toAccountNameFields(): GarminChinaAccountNameFields {
        return GarminChinaAccountNameFields(
            fullName = optString("fullName"),
            firstName = optString("firstName"),
            lastName = optString("lastName"),
            displayName = optString("displayName"),
            userName = listOf(optString("userName"), optString("username"))
                .firstNotNullOfOrNull { value ->
                    value.trim().takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
                }
        )
    }
}
