/*
 * Checks that UnifiedLoggerImpl first posts the configured secret to the auth endpoint, then posts
 * the entry with the returned token as a Bearer header. It also checks that nothing is sent when
 * logging is disabled, when the entry is local only, or when authentication is refused. Endpoints
 * and the secret come from logger_config.json, and OkHttpLogCapture checks that secret, token and
 * user id stay out of OkHttp's log.
 */
package com.pelvatix.unifiedlogger

import com.google.gson.JsonParser
import com.pelvatix.OkHttpLogCapture
import com.pelvatix.unifiedlogger.kibana.KibanaClientService

import java.util.concurrent.TimeUnit

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UnifiedLoggerImplTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private val okHttpLog = OkHttpLogCapture()

    @Before
    fun setUp() {
        // Blank static values force them to be read anew from the config file named in each log
        // call.
        UnifiedLoggerImpl.logUrl = ""; UnifiedLoggerImpl.authUrl = ""; UnifiedLoggerImpl.authSecret = ""; UnifiedLoggerImpl.indexPrefix = ""
        // Port 80 is fixed because the auth and log requests arrive here with no URL set by the
        // test, so they come from logger_config.json.
        server.start(80)
    }

    @After
    fun tearDown() {
        okHttpLog.stop()
        server.shutdown()
    }

    /**
     * configPath and isEnabled are set before log, which reads them.
     */
    private fun log(enabled: Boolean = true, sendLogsToServer: Boolean = true) =
        UnifiedLoggerImpl().apply { configPath = "logger_config.json"; isEnabled = enabled }
            .log(context, "2026-12-18 10:00:00.000", "release", "info", "hello", "Tests", "uuid-1", hashMapOf("model" to "Pixel"), sendLogsToServer)

    @Test
    fun entryIsSentWithTheTokenFromTheAuthEndpoint() {
        okHttpLog.start()
        server.enqueue(MockResponse().setBody("{\"token\": \"tok-1\"}"))
        // First the token response, then an empty 200 for the entry, in the order the logger sends
        // them.
        server.enqueue(MockResponse())
        log()

        // Waits up to 5 s, since the sends run on io threads.
        val auth = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/logger/auth", auth.path)
        assertEquals("example-secret", JsonParser.parseString(auth.body.readUtf8()).asJsonObject["secret"].asString)
        val entry = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/logger/logs", entry.path)
        assertEquals("Bearer tok-1", entry.getHeader("Authorization"))
        // Compared as parsed JSON, so key order does not matter; index_prefix comes from the
        // config file.
        assertEquals(JsonParser.parseString("{\"index_prefix\": \"unified-\", \"request_time\": \"2026-12-18 10:00:00.000\", " +
            "\"environment\": \"release\", \"level\": \"info\", \"message\": \"hello\", \"module\": \"Tests\", " +
            "\"uuid_or_mdn\": \"uuid-1\", \"device_meta_data\": {\"model\": \"Pixel\"}}"), JsonParser.parseString(entry.body.readUtf8()))
        // Neither the secret, the token nor the uuid may appear in OkHttp's log output.
        assertTrue(okHttpLog.messages.none { "example-secret" in it || "tok-1" in it || "uuid-1" in it })
    }

    @Test
    fun oneClientSendsAuthAndLogEachToItsOwnHostAndPort() {
        // A second server on another port lets the test see which host the log request goes to.
        val logServer = MockWebServer().apply { enqueue(MockResponse()); start() }
        UnifiedLoggerImpl.authUrl = server.url("/logger/auth").toString()
        UnifiedLoggerImpl.logUrl = logServer.url("/logger/logs").toString()
        val client = KibanaClientService()
        // Building the auth service first must not leave the log service pointed at the auth host.
        client.authService()
        client.logService()!!.sendLog(KibanaClientService.logPath, "Bearer tok-1", mapOf("message" to "hello")).blockingAwait()
        assertEquals("/logger/logs", logServer.takeRequest(5, TimeUnit.SECONDS)!!.path)
        logServer.shutdown()
    }

    @Test
    fun disabledLoggingOrLocalEntriesSendNothing() {
        log(enabled = false)
        log(sendLogsToServer = false)
        // One second with no request shows neither call sent anything.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS))
    }

    @Test
    fun refusedAuthenticationSendsNoEntry() {
        server.enqueue(MockResponse().setResponseCode(401))
        log()
        assertEquals("/logger/auth", server.takeRequest(5, TimeUnit.SECONDS)!!.path)
        // After a 401 the entry is never sent.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS))
    }
}
