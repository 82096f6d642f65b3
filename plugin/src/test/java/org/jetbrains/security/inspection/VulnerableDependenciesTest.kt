/*
 * Tests build-file reporting of vulnerable packages and the version-changing fixes for Maven, npm,
 * Python and Gradle, plus the module-level global inspection and the headless wait timeout. One
 * advisory server serves the whole class. Each test inspects a fresh temporary copy of a sample
 * through `inspect`, which opens it, runs startup and every inspection, and hands the project and
 * problems to a callback. Fixes then rewrite files on that copy, and the tests read the files back
 * from disk. The project is disposed on every path.
 */
package org.jetbrains.security.inspection

import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.QuickFix
import com.intellij.codeInspection.CommonProblemDescriptor
import com.intellij.launcher.FoundProblem
import com.intellij.launcher.Launcher
import com.intellij.launcher.ProjectImpl
import com.intellij.openapi.util.Disposer
import com.intellij.psi.PsiManager
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import org.jetbrains.security.CallToAction
import org.jetbrains.security.VulnerablePackage
import org.jetbrains.security.extension.gradle.workaround.GradleGroovyVulnerablePackageFix
import org.jetbrains.security.extension.gradle.workaround.GradleKotlinSetPackageVersionFix
import org.jetbrains.security.extension.gradle.workaround.patchDependencyNotation
import org.jetbrains.security.package_.Package
import org.jetbrains.security.package_.PackageType
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrMethodCall
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.literals.GrLiteral
import org.jetbrains.security.inspection.fix.ChangeVersionQuickfix
import org.jetbrains.security.inspection.fix.DeclarePackageFix
import org.jetbrains.security.problems.vulnerabilities.Vulnerability
import org.jetbrains.security.service.HeadlessSynchronizationService
import org.jetbrains.security.service.PackageService
import org.jetbrains.security.service.Vulnerable
import org.jetbrains.security.stubserver.VulnerabilityServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Build-file highlighting, the headless global inspection and the version fixes. */
class VulnerableDependenciesTest {
    companion object {
        /**
         * The server and both properties are set once, before any project opens, so every
         * inspected copy sees the same database and wait limit.
         */
        private val server = VulnerabilityServer.start(File("../stubs/sample/advisories.json")).also {
            System.setProperty(VulnerabilityServer.DB_URL_KEY, it.url)
            // The timeout is read in seconds: headlessWaitStopsAfterTimeout sets "1" and expects
            // 900 to 5000 ms.
            System.setProperty("jetbrains.security.package-checker.synchronizationTimeout", "10")
        }

        @JvmStatic
        @AfterAll
        fun stop() = server.stop()
    }

    /** Inspects a copy of the sample; [then] may apply fixes on it. */
    private fun <T> inspect(sample: String, edit: (File) -> Unit = {}, then: (ProjectImpl, List<FoundProblem>) -> T): T {
        // A fresh copy per call keeps fixes from changing the sample or leaking into other tests.
        // Two inspections of one sample in a test start from identical files.
        val dir = Files.createTempDirectory("fixes-$sample")
        File("../stubs/sample/$sample").copyRecursively(dir.toFile())
        // `edit` runs before the project opens, so the inspection sees the altered files.
        edit(dir.toFile())
        val project = ProjectImpl.open(dir)
        try {
            Launcher.startup(project)
            // The callback runs inside the try. Fixes it applies are flushed from the event thread
            // before disposal, and the project is disposed even when an assertion fails.
            return then(project, Launcher.inspect(project))
        } finally {
            Launcher.flushEdt()
            Disposer.dispose(project)
        }
    }

    /**
     * Returns the first problem at that exact location whose description contains the text. It
     * throws NoSuchElementException if none matches, which makes a missing report fail the test.
     */
    private fun List<FoundProblem>.on(where: String, text: String) = first { it.where == where && text in it.descriptor.descriptionTemplate }

    /**
     * Applies the fix at index n, 0 by default, which is the version change where one is offered.
     * The cast is unchecked because fixes are held without their descriptor type.
     */
    @Suppress("UNCHECKED_CAST")
    private fun FoundProblem.apply(project: ProjectImpl, n: Int = 0) =
        (fixes[n] as QuickFix<CommonProblemDescriptor>).applyFix(project, descriptor)

    /**
     * Reads a file of the inspected copy from disk, relative to the project base path.
     */
    private fun ProjectImpl.text(file: String) = Path.of(basePath!!, file).toFile().readText()

    @Test
    fun buildFilesDirectAndTransitive() = inspect("maven") { project, problems ->
        val direct = problems.on("app/pom.xml:11", "Dependency <b>org.example.vuln:vuln-lib</b>")
        // A direct dependency's message names the safe version and the advisory id.
        assertTrue("safe version <b>1.0.5</b>" in direct.descriptor.descriptionTemplate && "CVE-2026-90001" in direct.descriptor.descriptionTemplate)
        // Fixes come in order: upgrade first, then the information fix.
        assertEquals(listOf("Upgrade 'org.example.vuln:vuln-lib' to 1.0.5", "Show vulnerabilities of 'org.example.vuln:vuln-lib'"), direct.fixes.map { it.getName() })
        // The transitive package is reported on its declared root, with the info fix only.
        val transitive = problems.on("app/pom.xml:11", "Transitive dependency <b>org.example.vuln:vuln-transitive</b>")
        assertEquals(1, transitive.fixes.size)
        // Headless runs use the severity: Critical, High, Medium.
        assertEquals(listOf(ProblemHighlightType.ERROR, ProblemHighlightType.WARNING, ProblemHighlightType.WEAK_WARNING),
            listOf(direct, transitive, problems.on("app/pom.xml:16", "managed-lib")).map { (it.descriptor as ProblemDescriptor).highlightType })
        // Fix 0 upgrades the version in app/pom.xml itself.
        direct.apply(project)
        assertTrue("<version>1.0.5</version>" in project.text("app/pom.xml"))
        // The managed version is changed where it is declared: the parent's dependencyManagement.
        problems.on("app/pom.xml:16", "managed-lib").apply(project)
        assertTrue("<version>2.1.1</version>" in project.text("pom.xml"))
    }

    @Test
    fun transitiveWithoutDeclaredRoot() = inspect("maven", { it.resolve("app/pom.xml").apply { writeText(readText().replace("vuln-lib", "renamed-lib")) } }) { _, problems ->
        // The imported tree still holds vuln-lib, but app/pom.xml declares no root of it: the file itself gets the warning.
        val transitive = problems.on("app/pom.xml:1", "Transitive dependency <b>org.example.vuln:vuln-transitive</b>")
        // With no declared root there is no version to change, only the information fix.
        assertEquals(listOf("Show vulnerabilities of 'org.example.vuln:vuln-transitive'"), transitive.fixes.map { it.getName() })
    }

    @Test
    fun otherBuildFiles() {
        // The npm fix rewrites the scoped package's version string in package.json.
        inspect("npm") { project, problems ->
            problems.on("package.json:6", "@example/scoped-lib").apply(project)
            assertTrue("\"@example/scoped-lib\": \"2.0.2\"" in project.text("package.json"))
        }
        // Python packages are reported only in the file that declares them.
        inspect("python") { project, problems ->
            assertTrue(problems.none { it.where.startsWith("requirements.txt") && "otherpkg" in it.descriptor.descriptionTemplate })
            problems.on("requirements.txt:2", "vulnpkg").apply(project)
            problems.on("setup.py:8", "otherpkg").apply(project)
            // The newlines on both sides make sure vulnpkg's whole requirement line was replaced.
            assertTrue("\nvulnpkg==1.0.2\n" in project.text("requirements.txt") && "'otherpkg==0.4.0'" in project.text("setup.py"))
        }
    }

    @Test
    fun globalInspection() = inspect("maven") { _, problems ->
        val app = problems.filter { it.where == "app" }
        // Three module-level problems in the maven sample, including vuln-lib and vuln-transitive.
        assertEquals(3, app.size)
        assertTrue(app.on("app", "vuln-lib").fixes.single() is ChangeVersionQuickfix)
        // The transitive package gets a fix that declares it directly at the version named in the
        // fix, 0.9.2.
        assertEquals("Declare 'org.example.vuln:vuln-transitive:0.9.2'", app.on("app", "vuln-transitive").fixes.single().also { assertTrue(it is DeclarePackageFix) }.getName())
    }

    @Test
    fun headlessWaitStopsAfterTimeout() {
        // One second instead of the class-wide ten.
        System.setProperty("jetbrains.security.package-checker.synchronizationTimeout", "1")
        val project = ProjectImpl.open(Path.of("../stubs/sample/npm"))
        try {
            val start = System.currentTimeMillis()
            // A fresh service that nobody completes: the wait gives up after the timeout.
            assertFalse(HeadlessSynchronizationService(project).also { it.setAllPackagesCompleted() }.waitForUpdateCacheCompleted())
            // At least about the one-second timeout and well short of the ten-second default.
            assertTrue(System.currentTimeMillis() - start in 900..5000)
        } finally {
            // Restores the companion's value so later tests in this class wait as before.
            System.setProperty("jetbrains.security.package-checker.synchronizationTimeout", "10")
            Disposer.dispose(project)
        }
    }

    @Test
    fun gradleGroovyAndKotlin() {
        // Two separate inspections, each on a fresh copy, so the Groovy edit cannot affect the
        // Kotlin check.
        inspect("gradle") { project, problems ->
            problems.on("app/build.gradle:6", "vuln-lib").apply(project)
            assertTrue("implementation 'org.example.vuln:vuln-lib:1.0.5'\n" in project.text("app/build.gradle"))
        }
        inspect("gradle") { project, problems ->
            problems.on("lib/build.gradle.kts:6", "managed-lib").apply(project)
            assertTrue("implementation(\"org.example.vuln:managed-lib:2.1.1\")\n" in project.text("lib/build.gradle.kts"))
        }
        // Groovy map notation: only the version literal changes.
        val toMap: (File) -> Unit = { it.resolve("app/build.gradle").let { f -> f.writeText(f.readText().replace("'org.example.vuln:vuln-lib:1.0.0'", "group: 'org.example.vuln', name: 'vuln-lib', version: '1.0.0'")) } }
        inspect("gradle", toMap) { project, problems ->
            problems.on("app/build.gradle:6", "vuln-lib").apply(project)
            assertTrue("implementation group: 'org.example.vuln', name: 'vuln-lib', version: '1.0.5'\n" in project.text("app/build.gradle"))
        }
        // Only the third colon-separated field is replaced and the classifier stays:
        // "g:a:1.0:jdk8" with "2.0" gives "g:a:2.0:jdk8".
        assertEquals("g:a:2.0:jdk8", patchDependencyNotation("g:a:1.0:jdk8", "2.0"))
    }

    @Test
    fun groovyAndKotlinNotationPatching() = inspect("gradle") { project, _ ->
        fun psi(file: String) = PsiManager.getInstance(project).findFile(VirtualFile(Path.of(project.basePath!!, file)))!!
        val pkg = Package(PackageType.maven, "org.example.vuln", "vuln-lib", "1.0.7")
        // The string notation keeps group and name; a map notation's version literal gets the version only.
        GradleGroovyVulnerablePackageFix(pkg).doFix(psi("app/build.gradle").children.filterIsInstance<GrMethodCall>().first().children.single() as GrLiteral)
        assertTrue("implementation 'org.example.vuln:vuln-lib:1.0.7'\n" in project.text("app/build.gradle"))
        // The Kotlin fix is applied to the one call expression whose text mentions managed-lib.
        GradleKotlinSetPackageVersionFix("9.9").applyFix(psi("lib/build.gradle.kts").children.filterIsInstance<KtCallExpression>().single { "managed-lib" in it.text })
        assertTrue("implementation(\"org.example.vuln:managed-lib:9.9\")" in project.text("lib/build.gradle.kts"))
    }

    @Test
    fun noChangeVersionFixWithoutSafeVersion() = inspect("maven") { project, _ ->
        val file = PsiManager.getInstance(project).findFile(VirtualFile(Path.of(project.basePath!!, "app/pom.xml")))!!
        val service = PackageService.getInstance(project)
        // Declared dependencies of app/pom.xml keyed by package, as the descriptor builder takes
        // them.
        val declared = service.declaredDependencies(file).associateBy { it.pkg }
        val pkg = declared.keys.single { it.name == "vuln-lib" }
        // A hand-built vulnerable status whose call to action carries null, so there is no version
        // to upgrade to.
        val noSafe = Vulnerable(VulnerablePackage(pkg, listOf(Vulnerability("X-1", null, "x", 5.0)), CallToAction(null)), java.util.Date())
        val found = ProblemDescriptorBuilder(InspectionManager.getInstance(project), file, declared, service, false).descriptors(listOf(noSafe))
        // Without a safe version, only the information fix remains.
        assertEquals(listOf("Show vulnerabilities of 'org.example.vuln:vuln-lib'"), found.flatMap { it.fixes!!.map { f -> f.getName() } })
        // This builder path gives the generic highlight, not the severity-based types of the
        // launcher run.
        assertEquals(ProblemHighlightType.GENERIC_ERROR_OR_WARNING, found.single().highlightType)
    }
}
