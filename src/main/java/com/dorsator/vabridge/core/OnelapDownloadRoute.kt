/*
 * Names the two routes, Web and App, for an Onelap download.
 */
package com.dorsator.vabridge.core

enum class OnelapDownloadRoute {
    Web,
    App,
}
