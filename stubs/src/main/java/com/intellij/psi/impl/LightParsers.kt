// Stand-in for the IDE host: builds the light PSI of a file by hand scanning, per language.
package com.intellij.psi.impl

import com.goide.psi.GoStringLiteralImpl
import com.intellij.json.psi.JsonFileImpl
import com.intellij.lang.Language
import com.intellij.lang.properties.psi.impl.PropertyImpl
import com.intellij.lang.properties.psi.impl.PropertyValueImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiLiteralValue
import com.intellij.psi.xml.XmlAttributeImpl
import com.intellij.psi.xml.XmlAttributeValueImpl
import com.intellij.psi.xml.XmlTagImpl
import com.intellij.psi.xml.XmlTextImpl
import com.jetbrains.php.lang.psi.elements.StringLiteralExpressionImpl
import com.jetbrains.python.psi.PyStringLiteralExpressionImpl
import org.intellij.plugins.markdown.lang.psi.impl.MarkdownLinkDestinationImpl
import org.jetbrains.yaml.psi.YAMLScalarImpl
import java.util.concurrent.ConcurrentHashMap

/** A Java string literal. */
class LightJavaLiteral(file: LightPsiFile, range: TextRange, quote: Int) : LightStringLiteral(file, range, quote), PsiLiteralValue {
    override val value: Any? get() = valueText
}

/** Parsers by file name or extension; other stand-in parts add theirs with [register] (see HostPart). */
object LightParsers {
    class Parser(val language: Language, val parse: (LightPsiFile) -> Unit, val create: ((Project, VirtualFile, Language, String) -> LightPsiFile)?)

    private val byName = ConcurrentHashMap<String, Parser>()
    private val byExtension = ConcurrentHashMap<String, Parser>()

    /** [names] are file names ("pom.xml") or extensions (".xml"); [create] may build a file element of another class. */
    fun register(languageId: String, vararg names: String, create: ((Project, VirtualFile, Language, String) -> LightPsiFile)? = null, parse: (LightPsiFile) -> Unit) {
        val p = Parser(Language.getOrCreate(languageId), parse, create)
        names.forEach { if (it.startsWith(".")) byExtension[it.substring(1)] = p else byName[it] = p }
    }

    fun parse(project: Project, file: VirtualFile, text: String): PsiFile? {
        if ('\u0000' in text) return LightPsiFile(project, file, Language.getOrCreate("BINARY"), "")
        val p = byName[file.name] ?: byExtension[file.extension?.lowercase() ?: ""] ?: byExtension.getValue("txt")
        return (p.create?.invoke(project, file, p.language, text) ?: LightPsiFile(project, file, p.language, text)).also { p.parse(it) }
    }

    private fun end(t: String, found: Int, extra: Int) = if (found < 0) t.length else found + extra

    /** Comments and quoted literals of a C-like or script language, as direct children of the file. */
    fun scanCode(f: LightPsiFile, lineComments: List<String>, blockComments: Boolean, quotes: String, triple: Boolean,
                 literal: (TextRange, Int) -> LightElement) {
        val t = f.text
        var i = 0
        // Only comments and quoted literals become elements, all as direct children of the file.
        // The platform's parsers build the full nested tree of each language.
        while (i < t.length) {
            val c = t[i]
            when {
                lineComments.any { t.startsWith(it, i) } -> end(t, t.indexOf('\n', i), 0).let { f.add(LightComment(f, TextRange(i, it))); i = it }
                blockComments && t.startsWith("/*", i) -> end(t, t.indexOf("*/", i + 2), 2).let { f.add(LightComment(f, TextRange(i, it))); i = it }
                c in quotes -> {
                    val q = if (triple && t.startsWith("$c$c$c", i)) "$c$c$c" else "$c"
                    var j = i + q.length
                    while (j < t.length && !t.startsWith(q, j)) j += if (t[j] == '\\' && c != '`') 2 else 1
                    val e = minOf(t.length, j + q.length)
                    f.add(literal(TextRange(i, e), q.length))
                    i = e
                }
                else -> i++
            }
        }
    }

    private fun xml(f: LightPsiFile) {
        val t = f.text
        var i = 0
        while (i < t.length) {
            when {
                t.startsWith("<!--", i) -> end(t, t.indexOf("-->", i), 3).let { f.add(LightComment(f, TextRange(i, it))); i = it }
                t.startsWith("<?", i) || t.startsWith("<!", i) -> i = end(t, t.indexOf('>', i), 1)
                // Every tag, closing tags included, is a flat child of the file covering only its
                // own markup. The platform's XML tree nests each element and its content inside
                // one tag.
                t[i] == '<' -> {
                    val e = end(t, Regex("""("[^"]*"|'[^']*'|[^>"'])*""").matchAt(t, i + 1)!!.range.last + 1, 1)
                    val tag = f.add(XmlTagImpl(f, TextRange(i, e), Regex("""</?([\w:.-]*)""").matchAt(t, i)!!.groupValues[1]))
                    Regex("""([\w:.-]+)\s*=\s*("[^"]*"|'[^']*')""").findAll(t.substring(i, e)).forEach { m ->
                        val v = m.groups[2]!!.range
                        tag.add(XmlAttributeImpl(f, TextRange(i + m.range.first, i + m.range.last + 1), m.groupValues[1]))
                            .add(XmlAttributeValueImpl(f, TextRange(i + v.first, i + v.last + 1)))
                    }
                    i = e
                }
                else -> {
                    val e = end(t, t.indexOf('<', i), 0)
                    val s = t.substring(i, e)
                    if (s.isNotBlank()) f.add(XmlTextImpl(f, TextRange(i + s.indexOfFirst { !it.isWhitespace() }, i + s.indexOfLast { !it.isWhitespace() } + 1)))
                    i = e
                }
            }
        }
    }

    /** Calls [line] with each line's start offset and text. */
    private fun lines(f: LightPsiFile, line: (Int, String) -> Unit) {
        var start = 0
        f.text.split('\n').forEach { line(start, it); start += it.length + 1 }
    }

    /**
     * Reads each line on its own, with no nesting of mappings and no awareness of values that span
     * lines. The platform's YAML tree follows the document's structure.
     */
    private fun yaml(f: LightPsiFile) = lines(f) { s, l ->
        val key = Regex("""^\s*(-\s+)?([^#'"\s][^:#]*:(\s+|$))?""").find(l)!!.range.last + 1
        val rest = l.substring(key)
        if (rest.startsWith("#")) f.add(LightComment(f, TextRange(s + key, s + l.length)))
        else {
            val v = Regex("""^("([^"\\]|\\.)*"|'[^']*'|.*?)(\s+#.*)?\s*$""").find(rest)!!
            val value = v.groups[1]!!.range
            if (!value.isEmpty() && rest[0] !in "|>[{&*" && !l.trim().startsWith("---")) f.add(YAMLScalarImpl(f, TextRange(s + key, s + key + value.last + 1)))
            v.groups[3]?.let { c -> f.add(LightComment(f, TextRange(s + key + c.range.first + c.value.indexOf('#'), s + l.length))) }
        }
    }

    /**
     * Each line is its own property here; a line ending in a backslash does not continue onto the
     * next, as the properties format the platform parses allows.
     */
    private fun properties(f: LightPsiFile) = lines(f) { s, l ->
        val b = l.indexOfFirst { !it.isWhitespace() }
        if (b < 0) return@lines
        if (l[b] == '#' || l[b] == '!') { f.add(LightComment(f, TextRange(s + b, s + l.length))); return@lines }
        val m = Regex("""^((\\.|[^\\=:\s])*)\s*[=:]?\s*""").find(l.substring(b))!!
        val p = f.add(PropertyImpl(f, TextRange(s + b, s + l.trimEnd().length.coerceAtLeast(b)), m.groupValues[1]))
        val v = b + m.range.last + 1
        if (v < l.trimEnd().length) p.add(PropertyValueImpl(f, TextRange(s + v, s + l.trimEnd().length)))
    }

    /**
     * Only HTML comments and link destinations become elements, while the platform's Markdown tree
     * covers the whole document.
     */
    private fun markdown(f: LightPsiFile) {
        val t = f.text
        Regex("""<!--.*?-->""", RegexOption.DOT_MATCHES_ALL).findAll(t).forEach { f.add(LightComment(f, TextRange(it.range.first, it.range.last + 1))) }
        Regex("""\[[^\]]*]\(\s*([^)\s]+)|^\s*\[[^\]]+]:\s*(\S+)""", RegexOption.MULTILINE).findAll(t).forEach { m ->
            val g = (m.groups[1] ?: m.groups[2])!!.range
            if (f.children.none { it is LightComment && it.textRange.contains(g.first) })
                f.add(MarkdownLinkDestinationImpl(f, TextRange(g.first, g.last + 1)))
        }
    }

    /** Python literals start with their prefix letters (r, b, u, f). */
    private fun pyLiteral(f: LightPsiFile, r: TextRange): LightElement {
        var s = r.startOffset
        while (s > 0 && f.text[s - 1] in "rRbBuUfF" && r.startOffset - s < 2) s--
        if (s > 0 && (f.text[s - 1].isLetterOrDigit() || f.text[s - 1] == '_')) s = r.startOffset
        return PyStringLiteralExpressionImpl(f, TextRange(s, r.endOffset))
    }

    init {
        register("TEXT", ".txt") { it.add(LightPlainText(it, TextRange(0, it.textLength))) }
        register("JSON", ".json", create = ::JsonFileImpl) { (it as JsonFileImpl).parse() }
        register("XML", ".xml") { xml(it) }
        register("yaml", ".yaml", ".yml") { yaml(it) }
        register("Properties", ".properties") { properties(it) }
        register("Markdown", ".md") { markdown(it) }
        register("Python", ".py") { f -> scanCode(f, listOf("#"), false, "\"'", true) { r, _ -> pyLiteral(f, r) } }
        register("go", ".go") { f -> scanCode(f, listOf("//"), true, "\"`", false) { r, _ -> GoStringLiteralImpl(f, r) } }
        register("PHP", ".php") { f -> scanCode(f, listOf("//", "#"), true, "\"'", false) { r, _ -> StringLiteralExpressionImpl(f, r) } }
        // Only double-quoted literals and text blocks are found, so Java character literals get no
        // element, unlike in the platform's Java PSI.
        register("JAVA", ".java") { f -> scanCode(f, listOf("//"), true, "\"", true) { r, q -> LightJavaLiteral(f, r, q) } }
        // String templates are not parsed, so a quote inside a template ends the literal here.
        register("kotlin", ".kt") { f -> scanCode(f, listOf("//"), true, "\"", true) { r, q -> LightStringLiteral(f, r, q) } }
    }
}
