/*
 * Checks how UnifiedConfigImpl picks its configuration. It takes a remote JWT when its signature
 * verifies, and caches it in Prefs. Otherwise it falls back to a still-valid cached JWT or the
 * bundled one. A configuration already in memory is returned without a request. Each test resets
 * the static state it depends on and drives initialize through a helper that waits for a set
 * number of callbacks.
 */
package com.pelvatix.unifiedinfra.CMS

import android.os.Looper

import com.pelvatix.unifiedinfra.CMS.data.Configuration
import com.pelvatix.unifiedinfra.CMS.utils.BaseConfigs
import com.pelvatix.unifiedinfra.CMS.utils.InfraResult
import com.pelvatix.unifiedinfra.CMS.utils.Prefs
import com.pelvatix.unifiedinfra.Error.ErrorActions
import com.pelvatix.unifiedinfra.Error.ErrorConfig
import com.pelvatix.unifiedlogger.UnifiedLoggerImpl

import io.jsonwebtoken.Jwts
import io.jsonwebtoken.SignatureAlgorithm

import java.io.File
import java.security.Key
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UnifiedConfigImplTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * Strips the PEM header lines and decodes the rest with the MIME decoder, which tolerates line
     * breaks. The tests that verify a remote JWT rely on this key pairing with the
     * cms_public_key.txt asset.
     */
    private val testKey: Key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.getMimeDecoder()
        .decode(File("stubs/cms_test_key.pem").readText().replace(Regex("-----[A-Z ]+-----"), ""))))
    /**
     * An expire time of 3600000 ms against the local configuration's 600000 lets each assertion
     * tell which source was used.
     */
    private val remoteClaims = mapOf("expire_time" to 3600000, "error_configs" to mapOf("E300" to mapOf("error_title" to "Remote >>>")))

    @Before
    fun setUp() {
        // A configuration left in memory would be returned without any request, as
        // configurationInMemoryCompletesWithoutRequest shows.
        BaseConfigs.configuration = null
        BaseConfigs.publicKey = ""
        BaseConfigs.jwt = ""
        // Each test's cmsUrl is taken anew: the first one is otherwise kept for the whole process.
        for (name in listOf("baseUrl", "basePath")) UnifiedConfigImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, "")
        // The infra code's own log entries must not reach this server.
        UnifiedLoggerImpl.logUrl = ""; UnifiedLoggerImpl.authUrl = ""; UnifiedLoggerImpl.authSecret = ""; UnifiedLoggerImpl.indexPrefix = ""
        server.start()
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Signs the claims RS256, with the test key unless another key is given.
     */
    private fun sign(claims: Map<String, Any>, key: Key = testKey) =
        Jwts.builder().setClaims(claims).signWith(SignatureAlgorithm.RS256, key).compact()

    private fun initialize(publicKey: String = "cms_public_key.txt", results: Int = 1,
                           cmsUrl: String = server.url("/cms/config?v=1").toString()): List<InfraResult<String>> {
        val got = java.util.Collections.synchronizedList(mutableListOf<InfraResult<String>>())
        UnifiedConfigImpl().initialize(context, cmsUrl, publicKey, "cms_local.jwt") { got.add(it) }
        val end = System.currentTimeMillis() + 10000
        // Idles the main looper so queued callbacks run, for at most 10 s.
        while (got.size < results && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // An exact count catches both a missing callback and an extra one that arrived within the
        // wait.
        assertEquals(results, got.size)
        return got
    }

    /**
     * Throws ClassCastException if the result is a Failure.
     */
    private fun configuration(result: InfraResult<String>): Configuration = (result as InfraResult.Success).data!!

    @Test
    fun remoteConfigurationIsVerifiedAndCached() {
        val jwt = sign(remoteClaims)
        // The server wraps the JWT in a "configfile" field.
        server.enqueue(MockResponse().setBody("{\"configfile\": \"$jwt\"}"))

        val config = configuration(initialize()[0])

        assertEquals(3600000L, config.getExpireTime())
        assertEquals("Remote >>>", (config.errorConfigs["E300"] as Map<*, *>)["error_title"])
        // The query string of cmsUrl is kept in the request path.
        assertEquals("/cms/config?v=1", server.takeRequest().path)
        val prefs = Prefs(context)
        // The fetch time must be within the last 10 s, the time the helper can wait.
        assertTrue(System.currentTimeMillis() - prefs.getFetchTime() < 10000)
        assertEquals(3600000L, prefs.getExpTime())
        assertEquals(jwt, prefs.getJwt())
    }

    @Test
    fun failuresFallBackToTheCachedOrLocalConfiguration() {
        // A URL that cannot be requested falls back to the bundled configuration, whose expire
        // time is 600000.
        assertEquals(600000L, configuration(initialize(cmsUrl = "no url")[0]).getExpireTime())
        val otherKey = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().private
        // Three distinct failures: a server error, a body without "configfile", and a JWT signed
        // by a key that does not match the public key.
        for (response in listOf(MockResponse().setResponseCode(500), MockResponse().setBody("{\"other\": \"x\"}"),
                MockResponse().setBody("{\"configfile\": \"${sign(remoteClaims, otherKey)}\"}"))) {
            // Clearing it each round forces a new initialize rather than the in-memory result.
            BaseConfigs.configuration = null
            server.enqueue(response)
            assertEquals(600000L, configuration(initialize()[0]).getExpireTime())
        }

        val prefs = Prefs(context)
        prefs.saveJwt(sign(remoteClaims))
        prefs.saveExpTime(3600000)
        prefs.saveFetchTime(System.currentTimeMillis())
        BaseConfigs.configuration = null
        server.enqueue(MockResponse().setResponseCode(500))
        // The cached JWT was fetched just now with an expire time of 3600000, so it is still valid
        // and wins over the bundled one.
        assertEquals(3600000L, configuration(initialize()[0]).getExpireTime())

        // 3700000 ms ago exceeds the 3600000 ms expire time, so the cache is stale and the bundled
        // configuration is used.
        prefs.saveFetchTime(System.currentTimeMillis() - 3700000)
        BaseConfigs.configuration = null
        server.enqueue(MockResponse().setResponseCode(500))
        assertEquals(600000L, configuration(initialize()[0]).getExpireTime())
    }

    @Test
    fun configurationInMemoryCompletesWithoutRequest() {
        val inMemory = Configuration()
        BaseConfigs.configuration = inMemory

        // The same instance comes back and the server sees no request.
        assertEquals(inMemory, configuration(initialize()[0]))
        assertEquals(0, server.requestCount)
    }

    @Test
    fun missingAssetCompletesWithFailure() {
        server.enqueue(MockResponse().setResponseCode(500))
        // Without the public key asset the callback runs twice, and the first result is a Failure.
        assertTrue(initialize(publicKey = "missing.txt", results = 2)[0] is InfraResult.Failure)
    }

    @Test
    fun errorConfigOfKnownAndUnknownCodes() {
        // Loads the bundled configuration, so the fresh UnifiedConfigImpl below answers from it
        // without its own initialize.
        server.enqueue(MockResponse().setResponseCode(500))
        initialize()
        val impl = UnifiedConfigImpl()

        assertEquals(ErrorConfig("Service unavailable (bundled)", "dialog", "Please try again later.", listOf(
            ErrorActions("Retry", "retry", "", ""),
            ErrorActions("Help", "open_url", "https://help.example/", "login_required"))), impl.getErrorConfig("E100"))
        // An unknown code gives an ErrorConfig with all fields null, not null itself.
        assertEquals(ErrorConfig(null, null, null, null), impl.getErrorConfig("E999"))
    }
}
