// Stand-in for the host's Python support: a requirement line (`name[extras] op version, ...`) and its parser.
package com.jetbrains.python.packaging

class PyRequirement(val name: String, val versionSpecs: List<Pair<String, String>>, val installOptions: List<String>) {
    override fun toString() = installOptions.joinToString(" ")
}

object PyRequirementParser {
    private val line = Regex("""^\s*([A-Za-z0-9][A-Za-z0-9._-]*)\s*(\[[^]]*])?\s*((?:[<>=!~]=?=?\s*[^,;\s#]+\s*,?\s*)*)""")
    private val spec = Regex("""([<>=!~]=?=?)\s*([^,;\s#]+)""")

    /** One requirement per line; comments, blank lines and option lines (`-r`, `--index-url`) give none. */
    @JvmStatic
    fun fromText(text: String): List<PyRequirement> = text.lines().mapNotNull { fromLine(it) }

    @JvmStatic
    fun fromLine(text: String): PyRequirement? {
        val clean = text.substringBefore('#').trim()
        // Every line starting with '-', including -e editable installs, gives null here, while the
        // host's parser also turns editable lines into requirements.
        if (clean.isEmpty() || clean.startsWith("-")) return null
        val m = line.find(clean) ?: return null
        val specs = spec.findAll(m.groupValues[3]).map { it.groupValues[1] to it.groupValues[2] }.toList()
        return PyRequirement(m.groupValues[1], specs, listOf(m.value.trim().trimEnd(',').trim()))
    }
}
