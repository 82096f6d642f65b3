/*
 * Checks that calls into a vulnerable library method are reported in the javaapi sample, and that
 * advisory paths bind to qualified names in the project's jars. The companion object starts the
 * advisory server once, sets the database URL property, and only then opens the project. It then
 * runs the startup check and every inspection a single time. Tests read that shared problem list
 * or query the dependency model and the usage processor directly. Project and server are disposed
 * after the last test.
 */
package org.jetbrains.security.inspection

import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.launcher.FoundProblem
import com.intellij.launcher.Launcher
import com.intellij.launcher.ProjectImpl
import com.intellij.openapi.components.service
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiMethod
import com.intellij.psi.impl.LightElement
import com.intellij.psi.impl.LightPsiFile
import com.intellij.psi.impl.PsiShortNamesCacheImpl
import com.intellij.psi.search.GlobalSearchScope
import org.jetbrains.security.model.impl.ProjectDependenciesModelImpl
import org.jetbrains.security.problems.vulnerabilities.VulnerablePath
import org.jetbrains.security.service.JavaLibraryDependency
import org.jetbrains.security.stubserver.VulnerabilityServer
import org.jetbrains.uast.UElement
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Path

/** Calls into vulnerable library code, in the javaapi sample (its module's jars, the replacement server). */
class VulnerableApiUsageTest {
    companion object {
        private val server = VulnerabilityServer.start(File("../stubs/sample/advisories.json"))
        private val project = System.setProperty(VulnerabilityServer.DB_URL_KEY, server.url)
            .let { ProjectImpl.open(Path.of("../stubs/sample/javaapi")) }
        /**
         * single() requires the sample to have exactly one module; otherwise class initialisation
         * throws and every test in the class fails.
         */
        private val module = ModuleManager.getInstance(project).modules.single()
        // The startup check, then every inspection, as `inspect` does (headless: waits for the check).
        private val problems: List<FoundProblem> = Launcher.startup(project).let { Launcher.inspect(project) }

        @JvmStatic
        @AfterAll
        fun stop() {
            Disposer.dispose(project)
            server.stop()
        }
    }

    /**
     * Picks the one Java library whose name contains the given text. single() throws on zero or
     * several matches, so each name passed must be a unique substring, and `!!` throws on an
     * unnamed library.
     */
    private fun library(name: String) = project.service<ProjectDependenciesModelImpl>().libraryDependencies(module)
        .filterIsInstance<JavaLibraryDependency>().single { name in it.library.name!! }

    /**
     * Builds an advisory path from a file name, a class declaration line, an optional method name,
     * the "public" modifier and a parameter list. An empty method asks for the class alone, and
     * the file defaults to the class name plus ".java".
     */
    private fun fqn(lib: String, cls: String, method: String = "", params: String = "", file: String = "$cls.java") =
        library(lib).getVulnerableElementQualifiedName(project, VulnerablePath(file, "public class $cls", method, "public", params))

    @Test
    fun reportsOnlyTheCallOfTheVulnerableMethod() {
        val found = problems.filter { it.descriptor.descriptionTemplate.startsWith("Vulnerable API usage") }
        // The third argument is the failure message: every reported location, so a mismatch shows
        // what was found instead.
        assertEquals(listOf("src/main/java/org/example/app/App.java:11"), found.map { it.where }, problems.joinToString { it.where })
        val descriptor = found.single().descriptor as ProblemDescriptor
        assertEquals("query.build(args[0])", descriptor.psiElement.text)
        // The description is the heading and the advisory line joined by a newline.
        assertEquals("Vulnerable API usage\nCVE-2026-90001 Code injection in QueryBuilder.build", descriptor.descriptionTemplate)
    }

    @Test
    fun bindsTheMethodElseTheClass() {
        // The jar's QueryBuilder has build(String), so the path binds to the method as
        // Class#method.
        assertEquals("org.example.vuln.QueryBuilder#build", fqn("vuln-lib", "QueryBuilder", "build", "(String input)"))
        // No method of that signature, or no method named: the class.
        assertEquals("org.example.vuln.QueryBuilder", fqn("vuln-lib", "QueryBuilder", "build", "(int n)"))
        assertEquals("org.example.vuln.QueryBuilder", fqn("vuln-lib", "QueryBuilder"))
        // A class the jar lacks binds nothing.
        assertNull(fqn("legacy-lib", "LegacyParser", "parse", "(String xml)"))
    }

    @Test
    fun ignoresNonJavaPaths() {
        // Same class, method and parameters as the bound case, but a .kt file name yields null.
        assertNull(fqn("vuln-lib", "QueryBuilder", "build", "(String input)", file = "QueryBuilder.kt"))
    }

    @Test
    fun checksCompiledTargetsOnly() {
        // `!!` and the cast fail if the sample lacks App.java or the file is not light PSI.
        val app = PsiManager.getInstance(project).findFile(project.baseDir!!.findFileByRelativePath("src/main/java/org/example/app/App.java")!!) as LightPsiFile
        val holder = ProblemsHolder(InspectionManager.getInstance(project), app, false)
        val processor = VulnerableApiUsageProcessor(holder)
        // The call is anchored on the first seven characters of App.java; it only gives the
        // processor a place to report.
        val call = object : UElement { override val sourcePsi: PsiElement = LightElement(app, TextRange(0, 7)) }
        val compiled = PsiShortNamesCacheImpl.getInstance(project).getClassesByName("QueryBuilder", GlobalSearchScope.allScope(project)).single()
        // The same name declared in a source file of the project.
        val source = object : LightElement(app, TextRange(0, 0)), PsiMethod {
            override val name = "build"
            override val parameterTypes = listOf("String")
            override val containingClass: PsiClass = compiled
        }
        processor.processReference(call, source, null)
        assertEquals(0, holder.results.size)
        // The jar class must declare exactly one build method; reporting it raises the count from
        // zero to one.
        processor.processReference(call, compiled.findMethodsByName("build", false).single(), null)
        assertEquals(1, holder.results.size)
    }
}
