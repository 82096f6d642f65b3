/*
 * Implements the vulnerability repository over HTTP. getVulnerabilities maps packages to DTOs and
 * posts them through post. Each returned entry becomes a VulnerablePackage whose call to action
 * holds the safe version, if any. reportFalsePositive posts a single package with a vulnerability
 * id. post owns all transport and status error mapping.
 */
package org.jetbrains.security.model

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import java.io.IOException
import java.net.http.HttpResponse
import org.jetbrains.security.ClientData
import org.jetbrains.security.VulnerabilitiesRepository
import org.jetbrains.security.VulnerablePackage
import org.jetbrains.security.CallToAction
import org.jetbrains.security.exceptions.AnalysisException
import org.jetbrains.security.package_.Package
import org.jetbrains.security.package_.PackageType
import org.jetbrains.security.package_.version.SingleVersion
import org.jetbrains.security.problems.vulnerabilities.Vulnerability

/**
 * Client of the vulnerability database. Both calls POST JSON to `<dbUrl><apiPath>`:
 * `{"packages": [pkg...]}` answers `{"packages": [{"pkg", "vulnerabilities", "safeVersion"}]}`
 * with the vulnerable ones only, and `<apiPath>/false-positive` takes `{"pkg", "vulnerabilityId"}`.
 * A pkg is `{"type", "namespace", "name", "version"}`. Any failure is an AnalysisException.
 */
class VulnerabilitiesRepositoryServer(
    clientData: ClientData,
    dbUrl: ResourceUrl,
    apiPath: String,
) : VulnerabilitiesRepository {
    /**
     * Trailing slashes of the base are trimmed before apiPath is appended as given, e.g. base "x/"
     * with apiPath "/v1" gives "x/v1".
     */
    private val url = dbUrl.url.trimEnd('/') + apiPath
    private val httpClient = HttpClientApi(clientData)

    override suspend fun getVulnerabilities(packages: Iterable<Package>): List<VulnerablePackage> {
        val request = packages.map { it.toDto() }
        // The check comes after mapping, so an empty Iterable makes no network call.
        if (request.isEmpty()) return emptyList()
        // The target type is inferred from the declaration; fields the server adds are ignored
        // because of the mapper configuration.
        val response: CheckResponse = mapper.readValue(post(url, CheckRequest(request)))
        // A null safeVersion gives a call to action with no version.
        return response.packages.map { found ->
            VulnerablePackage(found.pkg.toPackage(), found.vulnerabilities, CallToAction(found.safeVersion?.let(::SingleVersion)))
        }
    }

    override suspend fun reportFalsePositive(pkg: Package, vulnerability: Vulnerability) {
        // The response body is not read here; only a failure surfaces.
        post("$url/false-positive", FalsePositive(pkg.toDto(), vulnerability.id))
    }

    private suspend fun post(url: String, body: Any): String {
        val response = try {
            httpClient.post(url, mapper.writeValueAsString(body), HttpResponse.BodyHandlers.ofString())
        } catch (e: IOException) {
            // Connection failures and timeouts from send arrive as IOException.
            throw AnalysisException("Cannot reach $url", e)
        } catch (e: IllegalArgumentException) {
            // URI.create rejects a malformed URL with IllegalArgumentException, which is reported
            // here as a bad server URL.
            throw AnalysisException("Bad server URL $url", e)
        }
        // Any status outside 2xx fails, with the body in the message, e.g. a 404 reply gives
        // "Server answered 404 for" followed by the URL and body.
        if (response.statusCode() !in 200..299) {
            throw AnalysisException("Server answered ${response.statusCode()} for $url: ${response.body()}")
        }
        return response.body()
    }

    /**
     * Wire form of a Package. toPackage uses PackageType.valueOf, so the type must equal an enum
     * name exactly, e.g. "maven"; any other string throws IllegalArgumentException.
     */
    private data class PackageDto(val type: String, val namespace: String?, val name: String, val version: String) {
        fun toPackage() = Package(PackageType.valueOf(type), namespace, name, version)
    }

    private data class CheckRequest(val packages: List<PackageDto>)
    private data class Found(val pkg: PackageDto, val vulnerabilities: List<Vulnerability>, val safeVersion: String?)
    private data class CheckResponse(val packages: List<Found>)
    private data class FalsePositive(val pkg: PackageDto, val vulnerabilityId: String)

    /**
     * Sends the enum name and the raw version string, the inverse of toPackage.
     */
    private fun Package.toDto() = PackageDto(type.name, namespace, name, version.value)

    private companion object {
        /**
         * One mapper is shared by all instances; the Kotlin module lets it build the data classes
         * through their constructors.
         */
        val mapper: ObjectMapper = ObjectMapper().registerKotlinModule()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    }
}
