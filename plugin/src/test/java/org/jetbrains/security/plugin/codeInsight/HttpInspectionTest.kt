/*
 * Drives the plain-HTTP link inspection through the launcher's command line. Tests copy the http
 * sample into a temporary directory, run "inspect", parse the numbered problems from captured
 * output, and apply fixes with "fix" by problem and fix number. Two tests change the
 * HttpInspection instance registered in plugin.xml and restore it in finally. The security
 * inspections' wait timeout is kept at one second for the whole class.
 */
package org.jetbrains.security.plugin.codeInsight

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.launcher.Host
import com.intellij.launcher.Launcher
import com.intellij.launcher.PluginXml
import com.intellij.notification.Notification
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

/** Through the launcher: plugin.xml, stand-in PSI of real files, HttpInspection, fixes on disk. */
class HttpInspectionTest {
    companion object {
        private const val TIMEOUT = "jetbrains.security.package-checker.synchronizationTimeout"

        // The security inspections' headless waits are not what these tests check: keep them short.
        @JvmStatic
        @BeforeAll
        fun shortWaits() { System.setProperty(TIMEOUT, "1") }

        /**
         * The property is cleared rather than reset to an earlier value.
         */
        @JvmStatic
        @AfterAll
        fun restoreWaits() { System.clearProperty(TIMEOUT) }
    }

    @TempDir
    lateinit var dir: File

    /**
     * Runs the launcher on the temporary directory and returns everything it printed. A non-zero
     * exit code fails the test. System.out is restored even when the run throws.
     */
    private fun launch(vararg args: String): String {
        val out = ByteArrayOutputStream()
        val old = System.out
        System.setOut(PrintStream(out, true))
        try { assertEquals(0, Launcher.run(arrayOf(dir.path, *args))) } finally { System.setOut(old) }
        return out.toString()
    }

    /** The reported links, as "file:line url", and their numbers. */
    private fun numbered(output: String) = Regex("""^(\d+)\. (\S+): Link '(.*)' uses""", RegexOption.MULTILINE)
        .findAll(output).associate { "${it.groupValues[2]} ${it.groupValues[3]}" to it.groupValues[1] }

    private fun problems(output: String) = numbered(output).keys.toList()

    /**
     * Runs a fresh inspection and returns the number of the one problem in that file; it fails if
     * the file has zero or several.
     */
    private fun number(file: String) = numbered(launch("inspect")).entries.single { it.key.startsWith(file) }.value

    private fun copySample() = File("../stubs/sample/http").copyRecursively(dir)

    /**
     * Starts the host and finds the single HttpInspection among plugin.xml's local inspections.
     * The tests rely on field changes on it reaching later launches.
     */
    private fun inspection() = Host.start(true).let { PluginXml.inspections<LocalInspectionTool>("localInspection").filterIsInstance<HttpInspection>().single() }

    @Test
    fun reportsPlainHttpLinksAndFixesThem() {
        copySample()
        val output = launch("inspect")
        val found = problems(output)
        // The output is the failure message, so a wrong count shows the full report.
        assertEquals(12, found.size, output)
        // Only the plain http:// links of .invalid hosts: no localhost, comment or https:// link.
        assertTrue(found.all { Regex("""http://[a-z-]+\.invalid/\S*""").matches(it.substringAfter(' ')) && "comment" !in it }, output)
        // Every one of the twelve problems lists the same two fixes in this order.
        assertEquals(12, Regex("""  1\. Change Prefix To HTTPS\n  2\. Try Change Prefix To HTTPS""").findAll(output).count())

        // Fix 1 on the config.json problem rewrites the link, and the change is also checked on
        // disk.
        assertTrue(launch("fix", number("config.json"), "1").contains("\"homepage\": \"https://json.invalid/home\""))
        assertTrue(File(dir, "config.json").readText().contains("\"https://json.invalid/home\""))

        // The HTTPS host does not answer: the file stays, and a notification says so.
        val before = File(dir, "client.go").readText()
        // Fix 2 checks the HTTPS host first; since it does not answer, nothing is written.
        assertTrue(launch("fix", number("client.go"), "2").contains("No file changed."))
        assertEquals(before, File(dir, "client.go").readText())
        assertTrue(Notification.shown.any { it.groupId == "Http Search" && it.content == "https://go.invalid/api is not available" })
    }

    @Test
    fun ignoredPrefixesAreNotReported() {
        copySample()
        // Links starting with this prefix are skipped; the finally block removes it so other tests
        // see the default list.
        inspection().ignoredUrls.add("http://json.invalid")
        try {
            val found = problems(launch("inspect"))
            // Twelve links minus the one in config.json.
            assertEquals(11, found.size)
            assertTrue(found.none { it.startsWith("config.json") })
        } finally {
            inspection().ignoredUrls.remove("http://json.invalid")
        }
    }

    @Test
    fun commentsAreReportedOnlyWhenNotIgnored() {
        copySample()
        // Comment links are reported only while this is false; it is set back to true in finally.
        inspection().ignoreComments = false
        try {
            val comments = problems(launch("inspect")).filter { "comment.invalid" in it }
            // Every language with comments (all but plain text), through web references.
            assertEquals(10, comments.size, comments.toString())
        } finally {
            inspection().ignoreComments = true
        }
    }

    @Test
    fun parsersThatYieldNothing() {
        // Escaped JSON, a namespace attribute, a link-less Markdown line and non-literal code give no items.
        File(dir, "a.json").writeText("""{"esc": "http:\/\/esc.invalid/x", "n": 1, "b": true}""")
        File(dir, "a.xml").writeText("""<a xmlns:x="http://ns.invalid/x" targetNamespace="http://ns.invalid/t"/>""")
        File(dir, "a.md").writeText("No link here, only text.\n")
        File(dir, "A.java").writeText("class A { int n = 42; }\n")
        // The directory holds only these four files, so any report would come from one of them.
        assertTrue(problems(launch("inspect")).isEmpty())
    }
}
