/*
 * Caches a database URL with an expiry time and fetches a replacement from a remote JSON config
 * once it expires. A successful fetch lasts a day. A failed fetch or parse falls back to the
 * built-in default.
 */
package org.jetbrains.security.model

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import java.net.http.HttpResponse
import java.nio.charset.Charset
import java.time.LocalDateTime
import org.slf4j.LoggerFactory

object RemoteConfig {

    private val httpClient = HttpClientApi(null)

    /**
     * Evaluated once, when the object is initialized, so the default URL expires at a fixed
     * moment.
     */
    private val initialExpiration = LocalDateTime.now().plusHours(1L)

    /**
     * Recomputed on each read, so each successful fetch gets a full day from that moment.
     */
    private val standardExpiration: LocalDateTime
        get() = LocalDateTime.now().plusDays(1L)

    private val logger = LoggerFactory.getLogger(RemoteConfig::class.java)

    val defaultDbUrl = ResourceUrl("https://vulnerability-search.dbhost.example", initialExpiration)

    private var cachedDbUrl: ResourceUrl = defaultDbUrl

    private const val configUrl: String = "https://config.vendor.example/config/vs.json"

    private val bodyHandler: HttpResponse.BodyHandler<String> = HttpResponse.BodyHandlers.ofString(Charset.defaultCharset())

    private val objectMapper = ObjectMapper().registerKotlinModule().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    suspend fun getDbUrl(): ResourceUrl {
        // Once an hour has passed, a failed fetch returns the already-expired default, so the next
        // call fetches again.
        if (cachedDbUrl.expiration < LocalDateTime.now()) {
            cachedDbUrl = obtainDbUrlOrDefault()
        }
        return cachedDbUrl
    }

    /**
     * The new URL's own expiration decides when getDbUrl next fetches.
     */
    fun setDbUrl(newDbUrl: ResourceUrl) {
        cachedDbUrl = newDbUrl
    }

    private suspend fun obtainDbUrlOrDefault(): ResourceUrl {
        return try {
            val response = httpClient.get(configUrl, bodyHandler)
            val urlConfig = objectMapper.readValue(response.body(), UrlConfig::class.java)
            ResourceUrl(urlConfig.db.url, standardExpiration)
        } catch (e: Exception) {
            logger.warn("Couldn't RemoteConfig#obtainDbUrlOrDefault", e)
            defaultDbUrl
        }
    }
}
