@file:JvmName("HttpInspectionKt")

package org.jetbrains.security.plugin.codeInsight

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.codeInspection.ui.ListTable
import com.intellij.codeInspection.ui.ListWrappingTableModel
import com.intellij.codeInspection.ui.SingleCheckboxOptionsPanel
import com.intellij.codeInspection.ui.SingleIntegerFieldOptionsPanel
import com.intellij.lang.Language
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.siyeh.ig.ui.ExternalizableStringSet
import com.siyeh.ig.ui.UiUtils
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

@Suppress("MemberVisibilityCanBePrivate", "KotlinDeprecation", "CanBeParameter")
class HttpInspection : LocalInspectionTool() {
    /**
     * Public fields let the options panels read and write these settings by property name.
     */
    @JvmField
    var ignoreComments = true
    @JvmField
    var connectionTimeout = 2000
    @JvmField
    val ignoredUrls: MutableList<String> = ExternalizableStringSet(*defaultIgnoredUrls.toTypedArray())

    companion object {
        val defaultIgnoredUrls = listOf("http://localhost", "http://127.0.0.1")
    }

    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor =
            object : PsiElementVisitor() {
                private fun reportProblem(psiItem: PsiItem) {
                    val element = psiItem.element
                    val range = psiItem.range
                    val url = psiItem.value
                    // The message shows the trimmed value, while both fixes receive the untrimmed
                    // one.
                    val problem = HttpProblem(element, range, url.trim(),
                            Http2HttpsQuickFix(psiItem.value),
                            FixIfAvailable(psiItem.value, connectionTimeout))
                    holder.registerProblem(problem)
                }

                override fun visitElement(element: PsiElement) {
                    // Parsers that keep the default accept also reject comments, so for them
                    // comments are skipped even when this option is off.
                    if (ignoreComments && element is PsiComment) return
                    val language: Language = element.language
                    // Language-specific and any-language parsers are both candidates. Only the
                    // first that accepts the element is used.
                    val parser = PsiParserProvider.INSTANCE.allForLanguageOrAny(language).firstOrNull { it.accept(element) }
                    if (parser != null) {
                        // A null result from the parser means nothing is reported for this
                        // element.
                        parser.parsePsi(element)
                                ?.filter { isHttpProblem(it) }
                                ?.forEach { reportProblem(it) }
                    }
                }
            }


    override fun createOptionsPanel(): JComponent {
        val panel = JPanel(BorderLayout(2, 2))
        panel.add(createCheckboxPanel(), BorderLayout.NORTH)
        panel.add(createUrlListPanel(), BorderLayout.CENTER)
        panel.add(createTimeOutPanel(), BorderLayout.SOUTH)
        return panel
    }

    /**
     * The string must match the field name connectionTimeout exactly, or the panel cannot bind it.
     */
    private fun createTimeOutPanel(): JPanel = SingleIntegerFieldOptionsPanel("Connection timeout", this, "connectionTimeout")

    internal fun isHttpProblem(item: PsiItem) =
            item.value.isHttpUrl()
                    && ignoredUrls.none { item.value.startsWith(it) }

    private fun createUrlListPanel(): JPanel {
        val table = ListTable(ListWrappingTableModel(ignoredUrls, ""))
        return UiUtils.createAddRemovePanel(table)
    }

    private fun createCheckboxPanel(): JPanel = SingleCheckboxOptionsPanel("Ignore comments", this, "ignoreComments")
}

fun String.isHttpUrl() = contains("http://")
