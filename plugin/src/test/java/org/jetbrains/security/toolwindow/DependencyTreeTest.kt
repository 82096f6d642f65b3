/*
 * Exercises the dependency tool window headlessly on copies of the maven and javaapi samples, with
 * a local advisory server. Each test opens the copy and runs startup; the tree then fills
 * asynchronously. The tests poll it with `waitFor`, reading nodes on the event thread, and drive
 * registered actions by id with the tree as context. Selection, toggles and actions all act on the
 * same tree and panel, so their order matters. The preview, navigation, false-positive report and
 * find-usages results are checked.
 */
package org.jetbrains.security.toolwindow

import com.intellij.launcher.Launcher
import com.intellij.launcher.ProjectImpl
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.packageDependencies.ui.DependenciesUsagesPanel
import com.intellij.ui.components.JBPanelWithEmptyText
import com.intellij.ui.treeStructure.SimpleTree
import com.intellij.ui.treeStructure.filtered.FilteringTreeStructure.FilteringNode
import java.awt.Component
import java.awt.Container
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath
import kotlinx.coroutines.SupervisorJob
import org.jetbrains.security.service.Safe
import org.jetbrains.security.stubserver.VulnerabilityServer
import org.jetbrains.security.toolwindow.preview.PackagePreviewPanel
import org.jetbrains.security.toolwindow.tree.DependencyTreePanel
import org.jetbrains.security.toolwindow.tree.nodes.DependencyNode
import org.jetbrains.security.toolwindow.tree.panel.VulnerableDependenciesViewPanelProvider
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Through the plug-in's wiring, headless: tree, safe filter, preview, empty state, navigation, false positive. */
class DependencyTreeTest {
    @TempDir
    lateinit var dir: File

    /**
     * Reads the tree on the event thread and lists every node depth-first, children before their
     * parent.
     */
    private fun nodes(tree: SimpleTree) = Launcher.onEdt {
        (tree.model.root as DefaultMutableTreeNode).depthFirstEnumeration().toList().map { it as DefaultMutableTreeNode }
    }

    private fun names(tree: SimpleTree) = nodes(tree).map { it.toString() }

    /**
     * Polls every 100 ms, 150 times, so about 15 seconds, then fails naming what it waited for.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        repeat(150) { if (condition()) return; Thread.sleep(100) }
        throw AssertionError("Timed out waiting for $what")
    }

    @Test
    fun dependencyTreeAndPreview() {
        File("../stubs/sample/maven").copyRecursively(dir)
        val server = VulnerabilityServer.start(File("../stubs/sample/advisories.json"))
        System.setProperty(VulnerabilityServer.DB_URL_KEY, server.url)
        // Enables the false-positive action used below; the property is not cleared afterwards.
        System.setProperty("jetbrains.security.package-checker.reportFalsePositive", "true")
        try {
            val project = ProjectImpl.open(dir.toPath())
            Launcher.startup(project)

            // Empty state of the Problems-view tab.
            val tab = VulnerableDependenciesViewPanelProvider(project).create() as Container
            val empty = Launcher.onEdt { tab.components.filterIsInstance<JBPanelWithEmptyText>().single() }
            assertTrue(empty.emptyText.text.isNotBlank())

            // The tool window's tree shows modules and vulnerable packages, transitive ones nested.
            val panel = Launcher.onEdt { DependencyTreePanel(project) }
            val tree = panel.components.filterIsInstance<SimpleTree>().single()
            // Runs a registered action by id with the tree as its context component; `!!` fails if
            // the id is not registered.
            val run = { id: String -> Launcher.onEdt { ActionManager.getInstance().let { it.tryToExecute(it.getAction(id)!!, "test", tree) } } }
            val toggleSafe = { run("PackageChecker.ShowSafePackages") }
            // The "[Critical]" label shows that the package's status has arrived, not only the
            // node.
            waitFor("vulnerable packages") { names(tree).any { "vuln-lib" in it && "[Critical]" in it } }
            val shown = names(tree)
            assertTrue(shown.any { it.startsWith("org.example.vuln:vuln-transitive") }, "$shown")
            assertTrue(shown.none { "safe-lib" in it }, "$shown")

            // The show-safe toggle adds and removes safe packages.
            toggleSafe()
            waitFor("safe packages") { names(tree).any { "safe-lib" in it } }
            toggleSafe()
            waitFor("safe packages hidden") { names(tree).none { "safe-lib" in it } }

            // Selecting a package fills the preview.
            val preview = PackagePreviewPanel(panel.selectedPackage, project, SupervisorJob())
            val text = { Launcher.onEdt { preview.editor.text } }
            val node = nodes(tree).first { "vuln-lib" in it.toString() }
            Launcher.onEdt { tree.selectionPath = TreePath(node.path) }
            waitFor("preview") { "CVE-2026-90001" in text() }
            assertTrue("Safe version: 1.0.5" in text(), text())

            // Navigate to source goes to the declaration in the build file.
            val out = ByteArrayOutputStream()
            val old = System.out
            System.setOut(PrintStream(out, true))
            try {
                run("PackageChecker.NavigateToSource")
            } finally { System.setOut(old) }
            // Navigation prints its target, captured from standard output, which must be the
            // declaring build file.
            assertTrue("app/pom.xml" in out.toString(), out.toString())

            // Report false positive reaches the server.
            run("PackageChecker.ReportFalsePositive")
            waitFor("false-positive report") { server.falsePositives.isNotEmpty() }

            // A safe package's preview.
            toggleSafe()
            waitFor("safe packages") { names(tree).any { "safe-lib" in it } }
            val safe = nodes(tree).first { "safe-lib" in it.toString() }
            // Tree nodes wrap a FilteringNode whose delegate is the DependencyNode carrying the
            // package status.
            assertTrue(((safe.userObject as FilteringNode).delegate as DependencyNode).state.packageStatus is Safe)
            Launcher.onEdt { tree.selectionPath = TreePath(safe.path) }
            waitFor("safe preview") { "no known vulnerabilities" in text() }
        } finally {
            server.stop()
        }
    }

    /** Find usages lists the project files that import classes of the selected library. */
    @Test
    fun findUsages() {
        File("../stubs/sample/javaapi").copyRecursively(dir)
        val server = VulnerabilityServer.start(File("../stubs/sample/advisories.json"))
        System.setProperty(VulnerabilityServer.DB_URL_KEY, server.url)
        System.setProperty("jetbrains.security.package-checker.findUsages", "true")
        try {
            val project = ProjectImpl.open(dir.toPath())
            Launcher.startup(project)
            // The tool window is looked up by its id and shown before its components are searched;
            // `!!` fails if it is not registered.
            val window = Launcher.onEdt { ToolWindowManager.getInstance(project).getToolWindow("Dependency Checker")!!.also { it.show() } }
            val tree = Launcher.onEdt { find(window.component, SimpleTree::class.java)!! }
            waitFor("vuln-lib") { names(tree).any { "vuln-lib" in it } }
            val node = nodes(tree).first { "vuln-lib" in it.toString() }
            Launcher.onEdt {
                tree.selectionPath = TreePath(node.path)
                // Selection and action run in one event-thread block, so the action sees the new
                // selection.
                ActionManager.getInstance().let { it.tryToExecute(it.getAction("PackageChecker.FindUsages")!!, "test", tree) }
            }
            // The usages panel is taken to be the last content the action added.
            val usages = Launcher.onEdt { window.contentManager.contents.last().component as DependenciesUsagesPanel }
            assertEquals(listOf("src/main/java/org/example/app/App.java -> vuln-lib-1.0.0.jar"), usages.usages.elements().toList())
        } finally {
            server.stop()
        }
    }

    /**
     * Searches the component tree depth-first and returns the first instance of the class, or null
     * if there is none.
     */
    private fun <T> find(c: Component, cls: Class<T>): T? =
        if (cls.isInstance(c)) cls.cast(c) else (c as? Container)?.components?.firstNotNullOfOrNull { find(it, cls) }
}
