/*
 * Builds a readable account name from Garmin International profile JSON, and builds the Available
 * connection status that stores the verified Cookie. Top-level profile fields are tried first and
 * a nested "userProfile" object second. Within each, the order is full name, then first plus last
 * name, then a display name that is not a UUID, then user name. Every candidate passes through
 * normalized(), so blank strings and the literal text "null" never count as a name.
 */
package com.dorsator.vabridge.services

import com.dorsator.vabridge.core.ConnectionStatus
import com.dorsator.vabridge.core.SessionState
import org.json.JSONObject

object GarminInternationalAccountProfile {
    /**
     * Matches a hyphenated UUID whose version digit is 1–5 and whose variant digit is 8, 9, a or
     * b, in either case; a display name shaped like this is not treated as readable.
     */
    private val UUID_PATTERN = Regex(
        "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[1-5][0-9a-fA-F]{3}-[89abAB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}$"
    )

    fun parseReadableAccountName(profile: JSONObject?): String? {
        profile ?: return null
        val directName = toAccountNameFields(profile)
        // The nested object is only reached when none of the top-level fields give a name.
        val nestedName = profile.optJSONObject("userProfile")?.let(::toAccountNameFields)
        return parseReadableAccountName(directName, nestedName)
    }

    fun parseReadableAccountName(
        profile: GarminInternationalAccountNameFields?,
        nestedProfile: GarminInternationalAccountNameFields? = null,
    ): String? {
        return parseAccountNameFields(profile)
            ?: parseAccountNameFields(nestedProfile)
    }

    /**
     * Checks each profile in argument order, first its own displayName and then its nested
     * userProfile.displayName; the lazy sequence stops at the first usable value. A UUID-shaped
     * value is accepted here because it serves as a lookup key, not as a shown name.
     */
    fun socialProfileLookupDisplayName(vararg profiles: JSONObject?): String? {
        return profiles.filterNotNull().asSequence()
            .flatMap { profile ->
                sequenceOf(
                    profile.optString("displayName").normalized(),
                    profile.optJSONObject("userProfile")
                        ?.optString("displayName")
                        ?.normalized(),
                )
            }
            .firstNotNullOfOrNull { it }
    }

    fun socialProfileLookupDisplayName(vararg displayNames: String?): String? {
        return displayNames.firstNotNullOfOrNull { it.normalized() }
    }

    fun availableStatus(
        previous: ConnectionStatus,
        parsedAccountName: String?,
        accountNameHint: String?,
        cookieHeader: String,
        verifiedAtEpochSeconds: Long,
    ): ConnectionStatus {
        // The account name falls back from parsed name to hint to the previous status, and finally
        // to a fixed label. The Cookie header is kept as the access token.
        return ConnectionStatus(
            state = SessionState.Available,
            hasSavedCredentials = true,
            accountName = firstNonBlank(parsedAccountName, accountNameHint, previous.accountName)
                ?: "Garmin International",
            message = "佳明国际当前可用，已完成网页登录和活动接口验证。",
            lastVerifiedAtEpochSeconds = verifiedAtEpochSeconds,
            accessToken = cookieHeader,
            null,
        )
    }

    /**
     * Joins the non-blank parts with one space, so first " Ana " and last null give "Ana"; two
     * blank parts give null.
     */
    private fun joinedName(firstName: String?, lastName: String?): String? {
        return buildList {
            firstName?.normalized()?.let { add(it) }
            lastName?.normalized()?.let { add(it) }
        }.joinToString(" ").takeIf(String::isNotBlank)
    }

    private fun firstNonBlank(vararg values: String?): String? {
        return values.firstNotNullOfOrNull { it.normalized() }
    }

    private fun readableDisplayName(value: String?): String? {
        val normalized = value.normalized() ?: return null
        return normalized.takeUnless(UUID_PATTERN::matches)
    }

    private fun parseAccountNameFields(profile: GarminInternationalAccountNameFields?): String? {
        return firstNonBlank(
            profile?.fullName,
            joinedName(profile?.firstName, profile?.lastName),
            readableDisplayName(profile?.displayName),
            profile?.userName,
        )
    }

    /**
     * Trims and rejects empty text and "null" in any case, so " NULL " gives null.
     */
    private fun String?.normalized(): String? {
        return this?.trim()
            ?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
    }

    /**
     * optString gives an empty string for a missing key, which normalization drops later. The user
     * name accepts either key spelling, taking the first non-blank one.
     */
    private fun toAccountNameFields(json: JSONObject): GarminInternationalAccountNameFields {
        return GarminInternationalAccountNameFields(
            fullName = json.optString("fullName"),
            firstName = json.optString("firstName"),
            lastName = json.optString("lastName"),
            displayName = json.optString("displayName"),
            userName = firstNonBlank(json.optString("userName"), json.optString("username")),
        )
    }
}
