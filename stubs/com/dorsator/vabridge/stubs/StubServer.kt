// Stands in for the internet the app reaches: one loopback HTTPS proxy (okhttp mockwebserver3). The app needs no
// change for it: start() points the JVM's proxy settings (https/http.proxyHost, proxyPort) at it and makes the JVM
// trust (javax.net.ssl.trustStore) a root certificate made here, which signs a certificate for each tunnelled host.
// Each stubbed host's stand-in registers its handler with route(host, handler).
package com.dorsator.vabridge.stubs

import java.io.File
import java.net.Socket
import java.security.KeyStore
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedKeyManager
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.tls.HeldCertificate

object StubServer {
    private val handlers = ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()
    private val root = HeldCertificate.Builder().certificateAuthority(0).commonName("VaBridge stand-in root").build()
    private val leaves = ConcurrentHashMap<String, HeldCertificate>()
    private var server: MockWebServer? = null
    private val tunnelHost = ThreadLocal<String>()
    private val handshakeHost = ThreadLocal<String>()

    /** Gives back the handler it replaces. */
    fun route(host: String, handler: (RecordedRequest) -> MockResponse): ((RecordedRequest) -> MockResponse)? =
        handlers.put(host.lowercase(), handler)

    /** Starts the proxy once, registers the stand-ins of this folder and sets the JVM properties. */
    @Synchronized
    fun start() {
        if (server != null) return
        StravaStub.install()
        BackendStub.install()
        GarminChinaStub.install()
        CorosStub.install()
        IgpsportStub.install()
        OnelapStub.install()
        val context = SSLContext.getInstance("TLS")
        context.init(arrayOf(HostKeyManager()), null, null)
        val proxy = MockWebServer()
        proxy.useHttps(context.socketFactory)
        proxy.dispatcher = object : Dispatcher() {
            // A connection reads plain requests while peek() is "in tunnel"; the one peek() after a CONNECT turns it
            // to TLS, on the same thread, with the certificate of the host the CONNECT named.
            override fun peek(): MockResponse {
                val host = tunnelHost.get() ?: return MockResponse.Builder().inTunnel().build()
                tunnelHost.remove()
                handshakeHost.set(host)
                return MockResponse()
            }

            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.method == "CONNECT") {
                    tunnelHost.set(request.target.substringBeforeLast(':').lowercase())
                    return MockResponse.Builder().inTunnel().build()
                }
                val host = (request.headers["Host"] ?: request.url.host).substringBefore(':').lowercase()
                val handler = handlers[host] ?: return text(502, "no stand-in for $host")
                return runCatching { handler(request) }.getOrElse { text(500, "stand-in failed: $it") }
            }
        }
        proxy.start()
        val trust = File.createTempFile("stub-trust", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("stub-root", root.certificate)
            trust.outputStream().use { store(it, "stub".toCharArray()) }
        }
        for (scheme in listOf("http", "https")) {
            System.setProperty("$scheme.proxyHost", "localhost")
            System.setProperty("$scheme.proxyPort", proxy.port.toString())
        }
        System.setProperty("javax.net.ssl.trustStore", trust.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", "stub")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        server = proxy
    }

    fun text(code: Int, body: String, contentType: String = "text/plain; charset=utf-8"): MockResponse =
        MockResponse.Builder().code(code).setHeader("Content-Type", contentType).body(body).build()

    fun json(code: Int, body: Any): MockResponse = text(code, body.toString(), "application/json; charset=utf-8")

    /** Picks (and makes once) the certificate of the host the tunnel was opened to. */
    private class HostKeyManager : X509ExtendedKeyManager() {
        private fun held(host: String) = leaves.getOrPut(host) {
            HeldCertificate.Builder().addSubjectAlternativeName(host).commonName(host).signedBy(root).build()
        }

        private fun alias(keyType: String?): String? = if (keyType?.startsWith("EC") == true) handshakeHost.get() else null

        override fun chooseServerAlias(keyType: String?, issuers: Array<out Principal>?, socket: Socket?) = alias(keyType)

        override fun chooseEngineServerAlias(keyType: String?, issuers: Array<out Principal>?, engine: SSLEngine?) = alias(keyType)

        override fun getCertificateChain(alias: String): Array<X509Certificate> =
            arrayOf(held(alias).certificate, root.certificate)

        override fun getPrivateKey(alias: String): PrivateKey = held(alias).keyPair.private
        override fun getServerAliases(keyType: String?, issuers: Array<out Principal>?): Array<String>? = null
        override fun getClientAliases(keyType: String?, issuers: Array<out Principal>?): Array<String>? = null
        override fun chooseClientAlias(keyType: Array<out String>?, issuers: Array<out Principal>?, socket: Socket?): String? = null
    }
}
