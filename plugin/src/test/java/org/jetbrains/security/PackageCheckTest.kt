/*
 * Runs the checker end to end against a local vulnerability server started once for the class from
 * a sample advisories file. The tests cover the severity bands and the client's version matching,
 * safe versions and false-positive reports. They also cover its error handling, the cache refresh
 * of PackageChecker and the launcher's check output for the Maven sample. Tests that need the
 * checker point it at the server through a system property before opening the project.
 */
package org.jetbrains.security

import com.intellij.launcher.Launcher
import com.intellij.launcher.ProjectImpl
import com.intellij.openapi.util.Disposer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Path
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.jetbrains.security.exceptions.AnalysisException
import org.jetbrains.security.model.ResourceUrl
import org.jetbrains.security.model.VulnerabilitiesRepositoryServer
import org.jetbrains.security.package_.Package
import org.jetbrains.security.package_.PackageType
import org.jetbrains.security.problems.vulnerabilities.Severity
import org.jetbrains.security.service.PackageChecker
import org.jetbrains.security.service.Safe
import org.jetbrains.security.service.Vulnerable
import org.jetbrains.security.stubserver.VulnerabilityServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The startup check through plugin.xml, models, checker, client and the replacement server. */
class PackageCheckTest {
    companion object {
        private val server = VulnerabilityServer.start(File("../stubs/sample/advisories.json"))
        /**
         * The path the client posts package lists to; the error test swaps it for a path the
         * server does not serve.
         */
        private const val API = "/api/v3/vulnerabilities/cx"

        @JvmStatic
        @AfterAll
        fun stop() = server.stop()
    }

    /**
     * The url default lets the error test build a client for an unreachable address.
     */
    private fun client(url: String = server.url) = VulnerabilitiesRepositoryServer(ClientData(null, "device", 5), ResourceUrl(url), API)

    private fun maven(name: String, version: String, group: String = "org.example.vuln") = Package(PackageType.maven, group, name, version)

    @Test
    fun severityBounds() {
        // Each band is checked at both of its edges, so a shifted boundary, such as 4.0 scoring
        // Low, fails with the score in the message.
        val expected = listOf(0.0 to "Low", 3.9 to "Low", 4.0 to "Medium", 6.9 to "Medium", 7.0 to "High", 8.9 to "High", 9.0 to "Critical", 10.0 to "Critical")
        expected.forEach { (score, type) -> assertEquals(type, Severity.fromScore(score).type.name, "$score") }
    }

    @Test
    fun serverMatchesVersionsAndGivesSafeVersions() = runBlocking {
        val indirect = Package(PackageType.golang, null, "example.invalid/indirect", "v0.1.0")
        val asked = listOf(maven("vuln-lib", "1.0.0"), maven("vuln-lib", "1.0.5"), maven("managed-lib", "1.9.0"), maven("managed-lib", "2.1.0"), indirect)
        // Only vulnerable packages come back, in request order: vuln-lib 1.0.5 and managed-lib
        // 1.9.0 are absent, and the golang package is matched without a group.
        val found = client().getVulnerabilities(asked)
        assertEquals(listOf(asked[0], asked[3], indirect), found.map { it.pkg })
        // The Go package has no safe version, so null is expected.
        assertEquals(listOf("1.0.5", "2.1.1", null), found.map { it.callToAction?.newVersion?.value })
        // The class text keeps its declaration keywords, which VulnerablePathBinding strips off.
        val path = found[0].vulnerabilities.single().vulnerablePaths!!.single().vPath!!.single()
        assertEquals("public class QueryBuilder" to "build", path.`class` to path.functionName)
        // managed-lib's vulnerability carries no vulnerable paths, and the field must be null
        // rather than empty.
        assertNull(found[1].vulnerabilities.single().vulnerablePaths)

        client().reportFalsePositive(asked[0], found[0].vulnerabilities[0])
        // The server records each report; the last one must carry the reported vulnerability's id.
        assertEquals("SAMPLE-2026-0001", server.falsePositives.last().vulnerabilityId)
    }

    @Test
    fun serverErrors() {
        val malformed = HttpRequest.newBuilder(URI.create(server.url + API)).POST(HttpRequest.BodyPublishers.ofString("{\"packages\": [")).build()
        // A truncated JSON body is answered with status 400.
        assertEquals(400, HttpClient.newHttpClient().send(malformed, HttpResponse.BodyHandlers.ofString()).statusCode())
        val wrongPath = VulnerabilitiesRepositoryServer(ClientData(null, "device", 5), ResourceUrl(server.url), "/nothing")
        assertThrows(AnalysisException::class.java) { runBlocking { wrongPath.getVulnerabilities(listOf(maven("vuln-lib", "1.0.0"))) } }
        // A client for an unreachable address must fail with AnalysisException as well.
        assertThrows(AnalysisException::class.java) { runBlocking { client("http://127.0.0.1:1").getVulnerabilities(listOf(maven("vuln-lib", "1.0.0"))) } }
        // An empty request returns an empty list without failing, even for that address.
        assertEquals(emptyList<VulnerablePackage>(), runBlocking { client("http://127.0.0.1:1").getVulnerabilities(emptyList()) })
    }

    @Test
    fun updateCacheKeepsFreshEntriesAndRechecksStaleOnes() {
        System.setProperty(VulnerabilityServer.DB_URL_KEY, server.url)
        val project = ProjectImpl.open(Path.of("../stubs/sample/maven"))
        try {
            val checker = PackageChecker.getInstance(project)
            val fresh = Safe(maven("vuln-transitive", "0.9.0"), Date())
            // Four hours old, so it counts as stale, while fresh was made just now.
            val stale = Safe(maven("vuln-lib", "1.0.0"), Date(System.currentTimeMillis() - 4 * 3600_000L))
            val dropped = Safe(maven("safe-lib", "3.0.0", "org.example.safe"), Date())
            val cache = listOf(fresh, stale, dropped).associateBy { it.pkg }
            // dropped is in the cache but not requested, and managed-lib is requested but not
            // cached.
            val updated = runBlocking { checker.updateCache(listOf(fresh.pkg, stale.pkg, maven("managed-lib", "2.1.0")), cache) }
            // A fresh entry is kept as the very same object and is not checked again.
            assertSame(fresh, updated[fresh.pkg])
            assertTrue(updated[stale.pkg] is Vulnerable)
            assertTrue(updated[maven("managed-lib", "2.1.0")] is Vulnerable)
            // Three requested packages give three entries, and dropped is gone.
            assertEquals(3, updated.size)
            // With nothing requested, the result is empty whatever the cache holds.
            assertEquals(emptyMap<Package, Any>(), runBlocking { checker.updateCache(emptyList(), cache) })
        } finally {
            Disposer.dispose(project)
        }
    }

    @Test
    fun checkListsTheMavenSample() {
        System.setProperty(VulnerabilityServer.DB_URL_KEY, server.url)
        val out = ByteArrayOutputStream()
        val old = System.out
        // Launcher output is captured from System.out, and the stream is restored in finally even
        // when the run fails.
        System.setOut(PrintStream(out, true))
        try {
            assertEquals(0, Launcher.run(arrayOf("../stubs/sample/maven", "check")))
        } finally {
            System.setOut(old)
        }
        // Only the lines for Maven packages are compared, and the whole output serves as the
        // failure message.
        val lines = out.toString().lines().filter { it.startsWith("maven ") }
        assertEquals(listOf(
            "maven org.example.safe:safe-lib:3.0.0: Safe",
            "maven org.example.sample:lib:1.0: Safe",
            "maven org.example.vuln:managed-lib:2.1.0: Vulnerable, safe version: 2.1.1",
            "maven org.example.vuln:vuln-lib:1.0.0: Vulnerable, safe version: 1.0.5",
            "maven org.example.vuln:vuln-transitive:0.9.0: Vulnerable, safe version: 0.9.2",
        ), lines, out.toString())
    }
}
