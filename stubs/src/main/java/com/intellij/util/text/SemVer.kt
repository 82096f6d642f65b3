// Stand-in for the IDE host: a semantic version as written (e.g. "1.0.3").
package com.intellij.util.text

class SemVer(val rawVersion: String) {
    override fun toString() = rawVersion

    companion object {
        /** Null unless the text starts with `major.minor.patch`. */
        @JvmStatic
        fun parseFromText(text: String?): SemVer? = text?.takeIf { Regex("""^v?\d+\.\d+\.\d+""").containsMatchIn(it) }?.let { SemVer(it) }
    }
}
