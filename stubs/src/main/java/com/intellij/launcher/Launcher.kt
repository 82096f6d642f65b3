// Stand-in for the IDE host: the launcher plays the IDE. It loads the plug-in from the classpath,
// opens a project folder, runs the startup activities and then one command:
//   inspect | fix N M | show WHAT [--png FILE] [--wait MS] | action ID | commands of HostParts.
package com.intellij.launcher

import com.intellij.codeInspection.*
import com.intellij.analysis.AnalysisScope
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.Extensions
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.startup.StartupActivity
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import kotlinx.coroutines.runBlocking
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.SwingUtilities
import kotlin.system.exitProcess

/** A problem found by `inspect`: where it is (a file, or a module for global ones) and its fixes. */
class FoundProblem(val where: String, val descriptor: CommonProblemDescriptor) {
    val fixes: List<QuickFix<*>> get() = descriptor.fixes?.toList() ?: emptyList()
}

object Launcher {
    @JvmStatic
    fun main(args: Array<String>) {
        val code = try { run(args) } catch (e: Throwable) { e.printStackTrace(); 1 }
        System.out.flush()
        exitProcess(code)
    }

    /** Runs one command on the project folder args[0]; returns the exit code. */
    fun run(args: Array<String>): Int {
        require(args.size >= 2) { "usage: <projectDir> inspect | fix N M | show WHAT [--png FILE] [--wait MS] | action ID | check" }
        // Unlike the IDE, this runs every post-startup activity right away, in registration order,
        // and blocks the calling thread. The IDE runs them in the background after the project has
        // opened.
        val project = ProjectImpl.open(Path.of(args[0]), headless = args[1] != "show")
        try {
            startup(project)
            val rest = args.drop(2)
            return when (args[1]) {
                "inspect" -> inspect(project).also { all ->
                    all.forEachIndexed { i, p -> print(i + 1, p) }
                    println("${all.size} problem(s) found.")
                }.let { 0 }
                "fix" -> fix(project, rest[0].toInt(), rest[1].toInt())
                "action" -> action(project, rest[0])
                "show" -> show(project, rest[0], option(rest, "--png"), option(rest, "--wait")?.toLong() ?: 700)
                else -> Host.parts.firstNotNullOfOrNull { it.commands()[args[1]] }?.invoke(project, rest)
                    ?: error("Unknown command ${args[1]}")
            }
        } finally {
            flushEdt()
            Disposer.dispose(project)
        }
    }

    private fun option(args: List<String>, name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }

    fun startup(project: Project) = (Extensions.points["com.intellij.postStartupActivity"] ?: emptyList<Any>()).forEach {
        when (it) {
            is StartupActivity -> it.runActivity(project)
            is ProjectActivity -> runBlocking { it.execute(project) }
        }
    }

    /** Waits until the EDT has run what was queued so far. */
    fun flushEdt() = SwingUtilities.invokeAndWait {}

    /** The project's files, without hidden folders and installed packages. */
    fun files(project: Project): List<VirtualFile> = Files.walk(Path.of(project.basePath!!)).use { s ->
        s.filter { Files.isRegularFile(it) }
            .filter { p -> Path.of(project.basePath!!).relativize(p).none { it.toString().startsWith(".") || it.toString() == "node_modules" } }
            .sorted().map { VirtualFile(it) }.toList()
    }

    /** Every local inspection on every file, then every global inspection, as the command-line inspector does. */
    fun inspect(project: Project): List<FoundProblem> {
        val manager = InspectionManager.getInstance(project)
        val result = mutableListOf<FoundProblem>()
        for (file in files(project)) {
            val psi = PsiManager.getInstance(project).findFile(file) ?: continue
            for (tool in PluginXml.inspections<LocalInspectionTool>("localInspection")) {
                if (tool.registeredLanguage.let { it != null && it != psi.language.id }) continue
                manager.runLocalInspection(tool, psi).forEach {
                    result.add(FoundProblem("${relative(project, file)}:${it.lineNumber + 1}", it))
                }
            }
        }
        val context = GlobalInspectionContext(project)
        for (tool in PluginXml.inspections<GlobalInspectionTool>("globalInspection")) {
            tool.runInspection(AnalysisScope(project), manager, context) { entity, descriptors ->
                descriptors.forEach { result.add(FoundProblem(where(project, it) ?: entity?.name ?: project.name, it)) }
            }
        }
        return result
    }

    private fun where(project: Project, d: CommonProblemDescriptor): String? = (d as? ProblemDescriptor)?.let {
        (it.psiElement.containingFile?.virtualFile)?.let { f -> "${relative(project, f)}:${it.lineNumber + 1}" }
    }

    private fun relative(project: Project, file: VirtualFile) =
        Path.of(project.basePath!!).relativize(file.toNioPath().toAbsolutePath()).toString().replace(File.separatorChar, '/')

    private fun print(n: Int, p: FoundProblem) {
        println("$n. ${p.where}: ${p.descriptor.descriptionTemplate}")
        p.fixes.forEachIndexed { i, f -> println("  ${i + 1}. ${f.getName()}") }
    }

    /** Applies fix [m] of problem [n] (numbers as `inspect` prints them) and prints the files it changed. */
    @Suppress("UNCHECKED_CAST")
    fun fix(project: Project, n: Int, m: Int): Int {
        val problem = inspect(project).getOrNull(n - 1) ?: error("No problem $n")
        val fix = problem.fixes.getOrNull(m - 1) as? QuickFix<CommonProblemDescriptor> ?: error("No fix $m for problem $n")
        val before = files(project).associateWith { String(it.contentsToByteArray()) }
        println("Applying '${fix.getName()}' to $n. ${problem.where}: ${problem.descriptor.descriptionTemplate}")
        // The fix is called directly, not inside the command or write action the IDE wraps around
        // it. flushEdt then lets queued EDT work finish before the files are compared.
        fix.applyFix(project, problem.descriptor)
        flushEdt()
        val changed = files(project).filter { before[it] != String(it.contentsToByteArray()) }
        if (changed.isEmpty()) println("No file changed.")
        changed.forEach { println("--- ${relative(project, it)} ---\n${String(it.contentsToByteArray())}") }
        return 0
    }

    /** Performs an action as if invoked with the project in its data context. */
    fun action(project: Project, id: String): Int {
        val action = ActionManager.getInstance().getAction(id) ?: error("No action $id")
        // The data context answers only the project key, so an action that asks for an editor, a
        // file or a module gets null here.
        val event = AnActionEvent.createFromDataContext("Launcher", action.templatePresentation.let {
            com.intellij.openapi.actionSystem.Presentation(it.text)
        }, DataContext { if (CommonDataKeys.PROJECT.`is`(it)) project else null })
        ApplicationManager.getApplication().invokeAndWait {
            action.update(event)
            if (event.presentation.isEnabled) action.actionPerformed(event)
        }
        println(if (event.presentation.isEnabled) "Action $id performed" else "Action $id is disabled")
        return 0
    }

    /** Opens `settings:<inspection>` (its options panel) or what a HostPart offers in a window and saves a PNG. */
    fun show(project: Project, what: String, png: String?, waitMillis: Long = 700): Int {
        val component: JComponent = if (what.startsWith("settings:")) {
            val name = what.removePrefix("settings:")
            val tool = (PluginXml.inspections<InspectionProfileEntry>("localInspection") + PluginXml.inspections("globalInspection"))
                .firstOrNull { it.getShortName() == name || it.javaClass.simpleName == name } ?: error("No inspection $name")
            onEdt { tool.createOptionsPanel() } ?: error("$name has no options")
        } else Host.parts.firstNotNullOfOrNull { onEdt { it.showComponent(project, what) } } ?: error("Nothing to show for $what")
        val frame = onEdt {
            JFrame(what).apply {
                contentPane.add(component)
                setSize(640, 420)
                isVisible = true
            }
        }
        Thread.sleep(waitMillis)
        flushEdt()
        if (png != null) {
            onEdt {
                val image = BufferedImage(frame.contentPane.width, frame.contentPane.height, BufferedImage.TYPE_INT_RGB)
                frame.contentPane.printAll(image.createGraphics())
                ImageIO.write(image, "png", File(png))
            }
            println("Saved $png")
        }
        onEdt { frame.dispose() }
        return 0
    }

    fun <T> onEdt(block: () -> T): T {
        var result: Result<T>? = null
        SwingUtilities.invokeAndWait { result = runCatching(block) }
        return result!!.getOrThrow()
    }

}
