/*
 * Opens sample projects through the launcher and checks each ecosystem's dependency model end to
 * end. The endToEnd tests run the check and inspect commands and compare the vulnerable packages
 * and the highlighted build-file lines. The model tests copy a sample into a temporary directory,
 * open it and poll until the model settles. They then change a file and publish the matching
 * platform event to see the model refresh. One local vulnerability server and a short
 * synchronization timeout serve the whole class.
 */
package org.jetbrains.security.extension

import com.goide.vgo.project.workspaceModel.entities.*
import com.intellij.javascript.nodejs.library.node_modules.workspaceModel.NodeModulesDirectoryLibraryEntity
import com.intellij.javascript.nodejs.packageJson.PackageJsonFileManager
import com.intellij.launcher.Launcher
import com.intellij.launcher.ProjectImpl
import com.intellij.openapi.components.service
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.model.project.dependencies.ArtifactDependencyNode
import com.intellij.openapi.externalSystem.service.project.ProjectDataManager
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.jps.entities.*
import com.intellij.platform.workspace.storage.*
import com.intellij.psi.PsiManager
import com.jetbrains.python.packaging.PyPackageManager
import com.jetbrains.python.sdk.PythonSdkUtil
import java.io.*
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.runBlocking
import org.jetbrains.plugins.gradle.util.GradleConstants
import org.jetbrains.security.extension.go.*
import org.jetbrains.security.extension.gradle.*
import org.jetbrains.security.extension.maven.MavenProjectDependenciesModel
import org.jetbrains.security.extension.npm.NpmProjectDependenciesModel
import org.jetbrains.security.extension.python.*
import org.jetbrains.security.model.ProjectDependenciesModel
import org.jetbrains.security.service.PackageService
import org.jetbrains.security.service.VulnerableApiService
import org.jetbrains.security.stubserver.VulnerabilityServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The Gradle, npm, Python and Go models through plugin.xml, the launcher and the samples. */
class ModelsTest {
    companion object {
        private val server = VulnerabilityServer.start(File("../stubs/sample/advisories.json"))
        /**
         * Name of the synchronization timeout property; it is set to 10 for the run and cleared
         * when the server stops.
         */
        private const val TIMEOUT = "jetbrains.security.package-checker.synchronizationTimeout"

        init {
            // Set in the companion's init, so every test's project sees the server and the timeout
            // before it opens.
            System.setProperty(VulnerabilityServer.DB_URL_KEY, server.url)
            System.setProperty(TIMEOUT, "10")
        }

        @JvmStatic
        @AfterAll
        fun stop() = server.stop().also { System.clearProperty(TIMEOUT) }
    }

    /**
     * A fresh temporary directory for each test; open copies the sample into it, so edits never
     * touch the shared samples.
     */
    @TempDir
    lateinit var dir: File

    /** Launcher output lines of a command on a sample. */
    private fun launch(sample: String, command: String): List<String> {
        val out = ByteArrayOutputStream()
        val old = System.out
        System.setOut(PrintStream(out, true))
        // Restores System.out in finally, so a failing run does not leave output captured.
        try { assertEquals(0, Launcher.run(arrayOf("../stubs/sample/$sample", command))) } finally { System.setOut(old) }
        return out.toString().lines()
    }

    /** `check` reports [vulnerable] as Vulnerable, `inspect` highlights the build-file lines [highlighted]. */
    private fun endToEnd(sample: String, vulnerable: List<String>, highlighted: Set<String>) {
        // e.g. "maven org.example.vuln:vuln-lib:1.0.0: Vulnerable, safe version: 1.0.5" becomes
        // "maven org.example.vuln:vuln-lib:1.0.0"; sorting makes the launcher's order irrelevant.
        assertEquals(vulnerable, launch(sample, "check").filter { ": Vulnerable" in it }.map { it.substringBefore(": ") }.sorted())
        // The regex takes the "path:line" part of numbered lines, e.g. "3. app/build.gradle:6:
        // ..." gives "app/build.gradle:6", and the set ignores repeats.
        assertEquals(highlighted, launch(sample, "inspect").mapNotNull { Regex("""^\d+\. (\S+:\d+): """).find(it)?.groupValues?.get(1) }.toSet())
    }

    @Test
    fun gradleSample() = endToEnd("gradle", listOf("managed-lib:2.1.0", "vuln-lib:1.0.0", "vuln-transitive:0.9.0").map { "maven org.example.vuln:$it" },
        setOf("app/build.gradle:6", "lib/build.gradle.kts:6"))

    @Test
    fun npmSample() = endToEnd("npm", listOf("npm @example/scoped-lib:2.0.1", "npm vuln-npm-lib:1.0.3"), setOf("package.json:5", "package.json:6"))

    @Test
    fun pythonSample() = endToEnd("python", listOf("pypi otherpkg:0.3.0", "pypi vulnpkg:1.0.0"), setOf("requirements.txt:2", "setup.py:7", "setup.py:8"))

    @Test
    fun goSample() = endToEnd("go", listOf("golang example.invalid/indirect:v0.1.0", "golang example.invalid/vulnmod:v1.0.0"), setOf("go.mod:6", "go.mod:10"))

    private fun waitFor(what: String, condition: () -> Boolean) {
        // Polls up to 100 times with 100 ms sleeps, about ten seconds in all, and returns as soon
        // as the condition holds.
        repeat(100) { if (condition()) return; Thread.sleep(100) }
        throw AssertionError("Timed out waiting for $what")
    }

    /**
     * Fails when no extension of that class is registered for the project.
     */
    private inline fun <reified M : ProjectDependenciesModel> Project.model() = ProjectDependenciesModel.EP_NAME.findExtensionOrFail(M::class.java, this)

    /** "id: [pkg[children]]" for each module of the model, sorted, without the samples' common prefixes. */
    private fun ProjectDependenciesModel.shown() = modules.value.orEmpty().map { m ->
        "${m.id}: " + m.dependencies.value.map { d -> d.pkg.coordinates + d.dependencies.map { it.pkg.coordinates } }.sorted()
    }.sorted().map { it.replace(Regex("""org\.example\.|example\.invalid/"""), "") }

    /**
     * Throws through the not-null assertions when the file is missing.
     */
    private fun Project.psi(path: String) = PsiManager.getInstance(this).findFile(LocalFileSystem.getInstance().findFileByIoFile(File(basePath, path))!!)!!

    private fun Project.module(name: String) = ModuleManager.getInstance(this).findModuleByName(name)!!

    private fun open(from: String? = null, test: (Project) -> Unit) {
        // Without from, the test fills dir itself before calling open.
        from?.let { File("../stubs/sample/$it").copyRecursively(dir) }
        val project = ProjectImpl.open(dir.toPath())
        // The project is disposed even when the test fails.
        try { test(project) } finally { Disposer.dispose(project) }
    }

    /** Publishes a workspace model change of one entity class; its storage resolves module ids by name. */
    @Suppress("UNCHECKED_CAST")
    private fun Project.publish(entity: Class<*>, vararg changes: EntityChange<*>) = runBlocking {
        // The cast lets the test emit into the platform's change flow.
        val flow = WorkspaceModel.getInstance(this@publish).changesEventFlow as MutableSharedFlow<VersionedStorageChange>
        // Waits for at least two collectors, so the emitted change reaches the models' listeners
        // instead of going out before they subscribe.
        waitFor("workspace listeners") { flow.subscriptionCount.value >= 2 }
        flow.emit(object : VersionedStorageChange() {
            override val storageAfter = object : EntityStorage {
                // The id is assumed to be a ModuleId; any other kind fails the cast.
                override fun <E : WorkspaceEntityWithSymbolicId> resolve(id: SymbolicEntityId<E>) = object : ModuleEntity {
                    override val name = (id as ModuleId).name
                } as E
            }

            // Only the given entity class reports changes, and every other class sees none.
            override fun <T : WorkspaceEntity> getChanges(entityClass: Class<T>) =
                if (entityClass == entity) changes.toList() as List<EntityChange<T>> else emptyList()
        })
    }

    @Test
    fun gradleModel() = open("gradle") { project ->
        val model = project.service<GradleProjectDependenciesModel>()
        // app's main scope holds vuln-lib with vuln-transitive below it, after shown has cut the
        // prefixes.
        val app = ":app:main: [vuln:vuln-lib:1.0.0[vuln:vuln-transitive:0.9.0]]"
        // Waits for the Gradle import first; the assertion after it then compares all four scopes.
        waitFor("gradle modules") { app in model.shown() }
        assertEquals(listOf(app, ":app:test: [safe:safe-lib:3.0.0[], vuln:vuln-lib:1.0.0[vuln:vuln-transitive:0.9.0]]",
            ":lib:main: [safe:safe-lib:3.0.0[], vuln:managed-lib:2.1.0[]]", ":lib:test: []"), model.shown())
        // From the Gradle DSL model of build.gradle and build.gradle.kts; project(':lib') is no package.
        assertEquals(listOf("safe:safe-lib:3.0.0", "safe:safe-lib:3.0.0", "vuln:managed-lib:2.1.0", "vuln:vuln-lib:1.0.0"), model.declaredDependencies(
            listOf(project.module("sample-gradle.app"), project.module("sample-gradle.lib"))).map { it.coordinates.removePrefix("org.example.") }.sorted())
        // The declared root of the transitive package.
        val roots = PackageService.getInstance(project).run { project.psi("app/build.gradle").let { calculateRoots(it, importedDependencies(it)) } }
        // vuln-transitive is reached only through vuln-lib, which app/build.gradle declares.
        assertEquals("{vuln-transitive=[vuln-lib]}", roots.map { (k, v) -> k.name to v.map { it.name } }.toMap().toString())

        // A finished import (here: :lib:main now resolves vuln-lib too) refreshes the model.
        val imports = project.service<GradleFilesModificationTracker>().getModificationCount()
        val data = ProjectDataManager.getInstance().getExternalProjectsData(project, GradleConstants.SYSTEM_ID).single().externalProjectStructure!!
        // Adds vuln-lib to the first component's compile graph in :lib's dependency data, which is
        // then imported again.
        ExternalSystemApiUtil.findAllRecursively(data, ProjectKeys.DEPENDENCIES_GRAPH).single { ExternalSystemApiUtil.findParent(it, ProjectKeys.MODULE)!!.data.id == ":lib" }
            .data.componentsDependencies.first().compileDependenciesGraph.dependencies.add(ArtifactDependencyNode("org.example.vuln", "vuln-lib", "1.0.0"))
        ProjectDataManager.getInstance().importData(data, project)
        waitFor("refresh after import") { model.shown().any { it.startsWith(":lib:main") && "vuln-lib" in it } }
        // Exactly one more import is counted for this refresh.
        assertEquals(imports + 1, project.service<GradleFilesModificationTracker>().getModificationCount())
    }

    @Test
    fun mavenManagedVersions() = open("maven") { project ->
        // app manages managed-lib itself as the parent does; versionless safe-lib is managed in the parent only.
        fun dependency(group: String, name: String, version: String = "") =
            "<dependency><groupId>org.example.$group</groupId><artifactId>$name</artifactId>$version</dependency>"
        // app/pom.xml gets a dependencyManagement block with managed-lib 2.1.0 and a safe-lib
        // dependency without a version.
        File(dir, "app/pom.xml").apply { writeText(readText().replace("<dependencies>", "<dependencyManagement><dependencies>" +
            dependency("vuln", "managed-lib", "<version>2.1.0</version>") + "</dependencies></dependencyManagement><dependencies>" + dependency("safe", "safe-lib"))) }
        // The parent pom's management block gains safe-lib 3.0.0, the only place that gives that
        // version.
        File(dir, "pom.xml").apply { writeText(readText().replace("</dependencies>\n    </dependencyManagement>",
            dependency("safe", "safe-lib", "<version>3.0.0</version>") + "</dependencies></dependencyManagement>")) }
        // safe-lib appears with 3.0.0, taken from the parent's management.
        assertEquals(listOf("safe:safe-lib:3.0.0", "sample:lib:1.0", "vuln:managed-lib:2.1.0", "vuln:vuln-lib:1.0.0"), project.model<MavenProjectDependenciesModel>()
            .declaredDependencies(listOf(project.module("app"))).map { it.coordinates.removePrefix("org.example.") }.sorted())
    }

    @Test
    fun npmModel() = open("npm") { project ->
        val model = project.model<NpmProjectDependenciesModel>()
        // The npm module's id is the temporary directory's name.
        val id = dir.name
        // Prod and dev dependencies with their installed versions; not-installed-lib is skipped.
        waitFor("npm module") { model.shown() == listOf("$id: [@example/scoped-lib:2.0.1[], dev-tool:0.5.2[], vuln-npm-lib:1.0.3[]]") }
        waitFor("installed packages") { model.importedPackages.map { it.coordinates }.sorted() == listOf("@example/scoped-lib:2.0.1", "dev-tool:0.5.2", "vuln-npm-lib:1.0.3") }

        // A package installed in node_modules changes its version.
        File(dir, "node_modules/vuln-npm-lib/package.json").writeText("""{"name": "vuln-npm-lib", "version": "1.0.5"}""")
        // Announces a node_modules library change, so the model rereads the installed version,
        // here from 1.0.3 to 1.0.5.
        project.publish(NodeModulesDirectoryLibraryEntity::class.java, EntityChange.Added(object : NodeModulesDirectoryLibraryEntity {}))
        waitFor("node_modules refresh") { model.shown().single().contains("vuln-npm-lib:1.0.5") }

        // An edit of package.json drops the dev dependency.
        val packageJson = File(dir, "package.json")
        // Keeps package.json up to the devDependencies entry and closes the object, so dev-tool is
        // no longer declared.
        packageJson.writeText(packageJson.readText().substringBefore(",\n  \"devDependencies\"") + "\n}\n")
        // An empty change list is enough to make the model reload package.json.
        project.messageBus.syncPublisher(PackageJsonFileManager.CHANGES_TOPIC).onChange(listOf())
        waitFor("package.json refresh") { model.shown() == listOf("$id: [@example/scoped-lib:2.0.1[], vuln-npm-lib:1.0.5[]]") }
    }

    @Test
    fun pythonModels() = open("python") { project ->
        val requirements = File(dir, "requirements.txt")
        requirements.writeText("# vulnpkg==1.0.0 is pinned below\n" + requirements.readText())
        val model = project.model<RequirementsTxtDependenciesModel>()
        val setupPy = project.model<SetupPyDependenciesModel>()
        // Matched against the module SDK's installed packages at the first load already; notinstalled is skipped.
        waitFor("python modules") { model.shown() == listOf("${dir.name}: [safepkg:2.1.0[], vulnpkg:1.0.0[]]") }
        waitFor("setup.py module") { setupPy.shown() == listOf("${dir.name}: [otherpkg:0.3.0[], vulnpkg:1.0.0[]]") }
        // The requirement's line (not the comment naming it) and its range inside the line.
        assertEquals(listOf("vulnpkg==1.0.0" to TextRange(0, 14), "safepkg>=2.0  # comment after a requirement" to TextRange(0, 12)),
            model.declaredDependencies(project.psi("requirements.txt")).map { it.psiElement?.text to it.range })

        // Installing the missing package and the package manager's report refresh the model.
        File(dir, "venv/lib/python3.11/site-packages/notinstalled-0.1.dist-info").apply { mkdirs() }.resolve("METADATA").writeText("Name: notinstalled\nVersion: 0.1\n")
        // The refresh is announced for the module's Python SDK.
        project.messageBus.syncPublisher(PyPackageManager.PACKAGE_MANAGER_TOPIC).packagesRefreshed(PythonSdkUtil.findPythonSdk(project.module(dir.name))!!)
        waitFor("package manager refresh") { "notinstalled:0.1[]" in model.shown().single() }
    }

    @Test
    fun pythonModulesSharingOneInterpreter() {
        File("../stubs/sample/python").copyRecursively(dir)
        // Two modules, a and b, over the same sample; each must list the same two requirements.
        File(dir, "project-model.json").writeText("""{"modules": [{"name": "a"}, {"name": "b"}]}""")
        open { project ->
            val model = project.model<RequirementsTxtDependenciesModel>()
            waitFor("python modules") { model.shown() == listOf("a: [safepkg:2.1.0[], vulnpkg:1.0.0[]]", "b: [safepkg:2.1.0[], vulnpkg:1.0.0[]]") }
        }
    }

    @Test
    fun goModel() {
        File("../stubs/sample/go/go.mod").copyTo(File(dir, "svc/go.mod"))
        // docs has no go.mod and stands for a module without Go requirements.
        File(dir, "docs").mkdirs()
        // Each module's content root is its own subdirectory, so only svc sees the copied go.mod.
        File(dir, "project-model.json").writeText("""{"modules": [{"name": "svc", "contentRoot": "svc"}, {"name": "docs", "contentRoot": "docs"}]}""")
        open { project ->
            val model = project.model<GoProjectDependenciesModel>()
            val svc = project.module("svc")
            val api = VulnerableApiService.getInstance(svc)
            // Reads the service's declared libraryFlow field by reflection and takes the import
            // paths of the latest replayed list, or none before the first emission.
            @Suppress("UNCHECKED_CAST")
            val libraries = { (VulnerableApiService::class.java.getDeclaredField("libraryFlow").apply { isAccessible = true }.get(api) as SharedFlow<List<*>>)
                .replayCache.singleOrNull().orEmpty().map { (it as GoLibraryDependency).dependency.importPath } }
            // One Go module with its requirements; the module without go.mod contributes nothing.
            waitFor("go module") { model.shown() == listOf("sample: [indirect:v0.1.0[], safemod:v1.3.0[], vulnmod:v1.0.0[]]") }
            // docs yields no imported dependencies.
            assertEquals(emptyList<Any>(), PackageService.getInstance(project).importedDependencies(project.module("docs")))
            // Three libraries, one for each Go requirement of the sample.
            waitFor("vulnerable-API libraries") { libraries().size == 3 }

            // A changed Go dependency entity refreshes the model and the module's vulnerable-API service.
            File(dir, "svc/go.mod").appendText("require example.invalid/newmod v0.2.0\n")
            // The appended require line is picked up only after a dependency entity change is
            // published for svc.
            project.publish(VgoDependencyEntity::class.java, EntityChange.Added(object : VgoDependencyEntity {
                override val module = object : VgoStandaloneModuleEntity { override val moduleId = ModuleId("svc") }
                override val workspace = null
            }))
            waitFor("go refresh") { "newmod:v0.2.0[]" in model.shown().single() }
            // The module's vulnerable-API service refreshes too, from the same change.
            waitFor("vulnerable-API refresh") { "example.invalid/newmod" in libraries() }
        }
    }
}
