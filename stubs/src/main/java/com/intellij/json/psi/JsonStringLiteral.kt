// Stand-in for the host's JSON support: JSON PSI from a small lenient parser.
package com.intellij.json.psi

import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.impl.LightComment
import com.intellij.psi.impl.LightElement
import com.intellij.psi.impl.LightPsiFile
import com.intellij.psi.impl.LightStringLiteral

interface JsonValue : PsiElement

interface JsonStringLiteral : JsonValue, PsiLanguageInjectionHost {
    /** Pieces of the value with their ranges in the literal: plain runs as they are, each escape alone. */
    val textFragments: List<Pair<TextRange, String>>
    val value: String
}

interface JsonObject : JsonValue {
    val propertyList: List<JsonProperty>
    fun findProperty(name: String): JsonProperty? = propertyList.firstOrNull { it.name == name }
}

interface JsonProperty : PsiNamedElement {
    override val name: String
    val nameElement: JsonValue
    val value: JsonValue?
}

interface JsonFile : PsiFile {
    val topLevelValue: JsonValue?
}

class JsonStringLiteralImpl(file: LightPsiFile, range: TextRange) : LightStringLiteral(file, range), JsonStringLiteral {
    /**
     * The fragment strings are the matched text of valueText unchanged, escapes included, whereas
     * the platform's JSON PSI gives each escape decoded.
     */
    override val textFragments: List<Pair<TextRange, String>>
        get() = Regex("""\\u[0-9a-fA-F]{4}|\\.|[^\\]+""").findAll(valueText).map {
            TextRange(it.range.first + 1, it.range.last + 2) to it.value
        }.toList()
    override val value: String get() = valueText
}

class JsonLiteralImpl(file: LightPsiFile, range: TextRange) : LightElement(file, range), JsonValue

class JsonObjectImpl(file: LightPsiFile, range: TextRange) : LightElement(file, range), JsonObject {
    override val propertyList: List<JsonProperty> get() = children.filterIsInstance<JsonProperty>()
}

class JsonArrayImpl(file: LightPsiFile, range: TextRange) : LightElement(file, range), JsonValue

class JsonPropertyImpl(file: LightPsiFile, range: TextRange) : LightElement(file, range), JsonProperty {
    override val nameElement: JsonValue get() = children.filterIsInstance<JsonValue>().first()
    override val name: String get() = (nameElement as? JsonStringLiteral)?.value ?: nameElement.text
    override val value: JsonValue? get() = children.filterIsInstance<JsonValue>().getOrNull(1)
}

class JsonFileImpl(project: Project, file: VirtualFile, language: Language, text: String) : LightPsiFile(project, file, language, text), JsonFile {
    override val topLevelValue: JsonValue? get() = children.firstOrNull { it is JsonValue } as JsonValue?

    /** Builds the tree (lenient: comments allowed, errors skipped). */
    fun parse() {
        val t = text
        var i = 0
        fun ws(p: LightElement) {
            while (i < t.length) when {
                t[i].isWhitespace() -> i++
                t.startsWith("//", i) -> { val e = t.indexOf('\n', i).let { if (it < 0) t.length else it }; p.add(LightComment(this, TextRange(i, e))); i = e }
                t.startsWith("/*", i) -> { val e = t.indexOf("*/", i).let { if (it < 0) t.length else it + 2 }; p.add(LightComment(this, TextRange(i, e))); i = e }
                else -> return
            }
        }
        fun string(p: LightElement) {
            val s = i++
            while (i < t.length && t[i] != '"') i += if (t[i] == '\\') 2 else 1
            i = minOf(t.length, i + 1)
            p.add(JsonStringLiteralImpl(this, TextRange(s, i)))
        }
        fun value(p: LightElement) {
            ws(p)
            if (i >= t.length) return
            val s = i
            when (t[i]) {
                '"' -> string(p)
                '{', '[' -> {
                    val close = if (t[i] == '{') '}' else ']'
                    val e = p.add(if (close == '}') JsonObjectImpl(this, TextRange(s, s)) else JsonArrayImpl(this, TextRange(s, s)))
                    i++
                    while (true) {
                        ws(e)
                        if (i >= t.length) break
                        if (t[i] == close) { i++; break }
                        if (t[i] == ',' ) { i++; continue }
                        val before = i
                        if (close == ']') value(e) else {
                            val prop = e.add(JsonPropertyImpl(this, TextRange(i, i)))
                            value(prop)
                            ws(prop)
                            if (i < t.length && t[i] == ':') { i++; value(prop) }
                            prop.range = TextRange(before, i)
                        }
                        // A character that starts nothing is stepped over with no element, where
                        // the platform's JSON parser would leave an error element in the tree.
                        if (i == before) i++
                    }
                    e.range = TextRange(s, i)
                }
                else -> {
                    // Every unquoted run becomes one plain JsonLiteralImpl; the platform's parser
                    // makes number, boolean and null literals or reference expressions instead.
                    while (i < t.length && t[i] !in ",:}]\n\r\t " ) i++
                    if (i == s) i++
                    p.add(JsonLiteralImpl(this, TextRange(s, i)))
                }
            }
        }
        while (i < t.length) { val b = i; value(this); if (i == b) i++ }
    }
}
