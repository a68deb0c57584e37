package com.pelvatix.unifiedlogger

import com.google.gson.JsonParser

import java.util.concurrent.TimeUnit

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UnifiedLoggerImplTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @Before
    fun setUp() {
        UnifiedLoggerImpl.logUrl = ""; UnifiedLoggerImpl.authUrl = ""; UnifiedLoggerImpl.authSecret = ""; UnifiedLoggerImpl.indexPrefix = ""
        server.start(80)
    }

    @After
    fun tearDown() = server.shutdown()

    private fun log(enabled: Boolean = true, sendLogsToServer: Boolean = true) =
        UnifiedLoggerImpl().apply { configPath = "logger_config.json"; isEnabled = enabled }
            .log(context, "2026-12-18 10:00:00.000", "release", "info", "hello", "Tests", "uuid-1", hashMapOf("model" to "Pixel"), sendLogsToServer)

    @Test
    fun entryIsSentWithTheTokenFromTheAuthEndpoint() {
        server.enqueue(MockResponse().setBody("{\"token\": \"tok-1\"}"))
        server.enqueue(MockResponse())
        log()

        val auth = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/logger/auth", auth.path)
        assertEquals("example-secret", JsonParser.parseString(auth.body.readUtf8()).asJsonObject["secret"].asString)
        val entry = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/logger/logs", entry.path)
        assertEquals("Bearer tok-1", entry.getHeader("Authorization"))
        assertEquals(JsonParser.parseString("{\"index_prefix\": \"unified-\", \"request_time\": \"2026-12-18 10:00:00.000\", " +
            "\"environment\": \"release\", \"level\": \"info\", \"message\": \"hello\", \"module\": \"Tests\", " +
            "\"uuid_or_mdn\": \"uuid-1\", \"device_meta_data\": {\"model\": \"Pixel\"}}"), JsonParser.parseString(entry.body.readUtf8()))
    }

    @Test
    fun disabledLoggingOrLocalEntriesSendNothing() {
        log(enabled = false)
        log(sendLogsToServer = false)
        assertNull(server.takeRequest(1, TimeUnit.SECONDS))
    }

    @Test
    fun refusedAuthenticationSendsNoEntry() {
        server.enqueue(MockResponse().setResponseCode(401))
        log()
        assertEquals("/logger/auth", server.takeRequest(5, TimeUnit.SECONDS)!!.path)
        assertNull(server.takeRequest(1, TimeUnit.SECONDS))
    }
}
