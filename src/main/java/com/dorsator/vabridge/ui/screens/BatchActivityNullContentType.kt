/*
 * Content-type function that returns null for any item it is given.
 */
package com.dorsator.vabridge.ui.screens

object BatchActivityNullContentType : (Any?) -> Nothing? {
    override operator fun invoke(ignored: Any?): Nothing? = null
}
