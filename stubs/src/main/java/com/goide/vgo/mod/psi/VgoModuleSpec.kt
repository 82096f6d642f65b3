// Stand-in for the host's Go support: the light PSI of go.mod (one element per required module).
package com.goide.vgo.mod.psi

import com.intellij.openapi.util.TextRange
import com.intellij.psi.impl.LightElement
import com.intellij.psi.impl.LightPsiFile

/** `example.com/mod v1.2.3` in a require directive; the element covers path and version. */
class VgoModuleSpec(file: LightPsiFile, range: TextRange, val modulePath: String, val moduleVersion: String?) : LightElement(file, range) {
    /** The version's range inside the element (what a content change replaces). */
    override val valueRange: TextRange
        get() = moduleVersion?.let { TextRange(textLength - it.length, textLength) } ?: TextRange(0, textLength)
}

object VgoLightParser {
    /** Adds a [VgoModuleSpec] for each require entry (in a block or on one line) of a go.mod file. */
    fun parse(file: LightPsiFile) = requires(file.text).forEach { (range, path, version) ->
        file.add(VgoModuleSpec(file, range, path, version))
    }

    /** (range of "path version", path, version) of each require entry; used by the modules registry too. */
    fun requires(text: String): List<Triple<TextRange, String, String>> {
        val result = mutableListOf<Triple<TextRange, String, String>>()
        var offset = 0
        var inBlock = false
        for (line in text.split('\n')) {
            val code = line.substringBefore("//").trim()
            when {
                inBlock && code.startsWith(")") -> inBlock = false
                code.startsWith("require") && code.removePrefix("require").trim() == "(" -> inBlock = true
                inBlock || code.startsWith("require ") || code.startsWith("require\t") -> {
                    val from = if (inBlock) 0 else line.indexOf("require") + "require".length
                    Regex("""(\S+)\s+(v\S+)""").find(line.substringBefore("//"), from)?.let { m ->
                        result.add(Triple(TextRange(offset + m.range.first, offset + m.range.last + 1), m.groupValues[1], m.groupValues[2]))
                    }
                }
            }
            offset += line.length + 1
        }
        return result
    }
}
