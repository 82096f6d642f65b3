/*
 * Keeps a read-only HTML pane in sync with the tree's selection. A coroutine in the given context
 * combines the selected package with the checker's results and renders the status off the UI
 * thread. Only then does it switch to the UI thread to set the pane's text.
 */
package org.jetbrains.security.toolwindow.preview

import com.intellij.openapi.application.AppUIExecutor
import com.intellij.openapi.application.impl.coroutineDispatchingContext
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import javax.swing.JEditorPane
import javax.swing.JPanel
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.security.package_.Package
import org.jetbrains.security.service.PackageChecker

/**
 * Shows the selected package and its status; follows the selection and new check results until
 * the given context is cancelled.
 */
class PackagePreviewPanel(
    selectedPackage: StateFlow<Package?>,
    project: Project,
    coroutineContext: CoroutineContext,
) : JPanel(BorderLayout()) {
    val editor = JEditorPane("text/html", EMPTY).apply { isEditable = false }

    init {
        add(editor, BorderLayout.CENTER)
        val checker = PackageChecker.getInstance(project)
        CoroutineScope(coroutineContext).launch {
            // The checker's value is dropped; it serves only to render the same selection again
            // when new results arrive.
            combine(selectedPackage, checker.vulnerabilitiesFlow) { pkg, _ -> pkg }
                .collectLatest { pkg ->
                    val html = pkg?.let { PackageHtmlRenderer.render(checker.packageStatus(it)) } ?: EMPTY
                    // Swing components must be changed on the UI thread, hence the switch;
                    // collectLatest cancels this step when a newer selection or result comes in
                    // first.
                    withContext(AppUIExecutor.onUiThread().coroutineDispatchingContext()) {
                        editor.text = html
                        editor.caretPosition = 0 // the caret ends after the new text: show its start instead
                    }
                }
        }
    }

    private companion object {
        const val EMPTY = "<html><body><p>Select a package to see its details.</p></body></html>"
    }
}
