/*
 * Checks the clients made by UnifiedNetworkImpl against a MockWebServer. The tests cover how
 * paths, headers, queries and bodies are sent, gzip in both directions, and redirects. They also
 * cover certificate pinning, which is driven by BaseConfigs.configuration and differs for the
 * production and non-production clients. OkHttpLogCapture lets tests check that secrets stay out
 * of OkHttp's log.
 */
package com.pelvatix.unifiedinfra.Network

import com.google.gson.Gson
import com.pelvatix.OkHttpLogCapture
import com.pelvatix.unifiedinfra.CMS.data.Configuration
import com.pelvatix.unifiedinfra.CMS.utils.BaseConfigs
import com.pelvatix.unifiedlogger.UnifiedLoggerImpl

import java.io.File
import java.security.KeyStore

import kotlinx.coroutines.runBlocking

import okhttp3.CertificatePinner
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

import okio.Buffer
import okio.GzipSink
import okio.GzipSource

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UnifiedNetworkImplTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private val okHttpLog = OkHttpLogCapture()

    @Before
    fun setUp() {
        // No configuration in memory means no pins unless a test sets them; blank logger URLs keep
        // the library's own log entries away from this server.
        BaseConfigs.configuration = null
        UnifiedLoggerImpl.logUrl = ""; UnifiedLoggerImpl.authUrl = ""; UnifiedLoggerImpl.authSecret = ""; UnifiedLoggerImpl.indexPrefix = ""
        server.start()
    }

    @After
    fun tearDown() {
        okHttpLog.stop()
        server.shutdown()
    }

    /**
     * Every client's base URL ends in /api/, so relative paths such as "items/7" resolve under it.
     */
    private fun network(enableGzip: Boolean = false, followRedirects: Boolean = true, prodEnv: Boolean = true) =
        UnifiedNetworkImpl().createNetwork(context, server.url("/api/").toString(), enableGzip, followRedirects, prodEnv)!!

    private fun text(body: String) = RequestBody.create(MediaType.get("text/plain"), body)

    @Test
    fun requestsCarryPathHeadersQueryAndBody() = runBlocking {
        okHttpLog.start()
        val network = network()
        // Four responses answer the four calls below in order, each with code 201 and body "answer
        // N".
        repeat(4) { server.enqueue(MockResponse().setResponseCode(201).setBody("answer $it")) }

        // The space in "a b" is sent as %20, as the path assertion below shows.
        val get = network.getRequest("items/7", mapOf("X-Token" to "t1"), mapOf("q" to "a b"))!!
        network.deleteRequest("items/7", mapOf("X-Token" to "t2"), mapOf("hard" to "1"))
        network.postRequest("items", mapOf(), mapOf("name" to "posted"))
        val put = network.putRequest("items/7", mapOf(), text("put"))!!

        assertEquals(201, get.code())
        assertEquals("answer 0", get.body())
        assertEquals("answer 3", put.body())
        // Each call suspends until its response arrives, so the recorded requests follow the call
        // order.
        val sent = List(4) { server.takeRequest() }
        assertEquals(listOf("GET /api/items/7?q=a%20b", "DELETE /api/items/7?hard=1", "POST /api/items", "PUT /api/items/7"),
            sent.map { it.method + " " + it.path })
        assertEquals(listOf("t1", "t2"), sent.take(2).map { it.getHeader("X-Token") })
        // The POST map is serialized as JSON; the PUT body is sent as given.
        assertEquals(listOf("{\"name\":\"posted\"}", "put"), sent.drop(2).map { it.body.readUtf8() })
        // Neither header values nor body text may appear in OkHttp's log output.
        assertTrue(okHttpLog.messages.none { "t1" in it || "posted" in it })
    }

    @Test
    fun gzipCompressesRequestsAndInflatesResponses() = runBlocking {
        // 15 is the byte length of "inflated answer", so the whole text is compressed into the
        // buffer.
        val zipped = Buffer().also { GzipSink(it).use { sink -> sink.write(Buffer().writeUtf8("inflated answer"), 15) } }
        server.enqueue(MockResponse().setHeader("Content-Encoding", "gzip").setBody(zipped))

        // The Accept-Encoding header is set explicitly; the response body still comes back
        // inflated.
        val response = network(enableGzip = true).putRequest("items", mapOf("Accept-Encoding" to "gzip"), text("sent body"))!!

        assertEquals("inflated answer", response.body())
        val sent = server.takeRequest()
        assertEquals("gzip", sent.getHeader("Content-Encoding"))
        // The request body arrived gzip-compressed and decodes back to the original text.
        assertEquals("sent body", Buffer().also { it.writeAll(GzipSource(sent.body)) }.readUtf8())
    }

    @Test
    fun onlyTheProdClientFollowsRedirectsWhenAsked() = runBlocking {
        server.setDispatcher(object : Dispatcher() {
            // /api/old redirects to /api/moved; any other path answers 200 "moved".
            override fun dispatch(request: RecordedRequest) = if (request.path == "/api/old")
                MockResponse().setResponseCode(302).setHeader("Location", "/api/moved") else MockResponse().setBody("moved")
        })
        val codes = listOf(network(followRedirects = true), network(followRedirects = false), network(prodEnv = false))
            .map { it.getRequest("old", mapOf(), mapOf())!!.code() }
        // Only the production client with followRedirects on follows the 302; the non-production
        // client returns it although followRedirects defaults to true.
        assertEquals(listOf(200, 302, 302), codes)
    }

    @Test
    fun certificatesArePinnedAndChecked() = runBlocking {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        // Serves HTTPS with a certificate issued for localhost.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        val trustStore = File.createTempFile("trust", ".p12").apply { deleteOnExit() }
        val keyStore = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("localhost", certificate.certificate()) }
        trustStore.outputStream().use { keyStore.store(it, "secret".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        // Points the platform's default trust at a temporary PKCS12 store holding the server's
        // certificate, so the handshake can succeed.
        System.setProperty("javax.net.ssl.trustStorePassword", "secret")
        // The configuration holds bare base64 pins, without OkHttp's "sha256/" prefix.
        val rightPin = CertificatePinner.pin(certificate.certificate()).removePrefix("sha256/")
        // Returns the body on success, or the exception's simple class name on failure.
        suspend fun fetch(prodEnv: Boolean = true) = try {
            server.enqueue(MockResponse().setBody("secure"))
            network(prodEnv = prodEnv).getRequest("pinned", mapOf(), mapOf())!!.body()
        } catch (e: Exception) { e.javaClass.simpleName }

        // In turn: a pin the certificate does not match with pinning on, which fails; the matching
        // pin; the non-matching pin with pinning disabled; then a non-production fetch while the
        // trust store is still set.
        val outcomes = listOf("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=" to false, rightPin to false,
                "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=" to true).map { (pin, disabled) ->
            BaseConfigs.configuration = Gson().fromJson("{\"cert_pinning_disabled\": $disabled, \"certificate_pins\": {\"localhost\": [\"$pin\"]}}",
                Configuration::class.java)
            fetch()
        } + fetch(prodEnv = false)
        // Clearing the properties leaves the final non-production fetch, made below, without the
        // test certificate in its trust.
        System.clearProperty("javax.net.ssl.trustStore")
        System.clearProperty("javax.net.ssl.trustStorePassword")
        // The non-production client trusts what the platform trusts, and nothing else.
        assertEquals(listOf("SSLPeerUnverifiedException", "secure", "secure", "secure", "SSLHandshakeException"),
            outcomes + fetch(prodEnv = false))
    }
}
