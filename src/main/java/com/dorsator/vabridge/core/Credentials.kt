/*
 * Holds a username and a password as plain strings, with value equality from the data class.
 */
package com.dorsator.vabridge.core

data class Credentials(
    val username: String,
    val password: String
)
