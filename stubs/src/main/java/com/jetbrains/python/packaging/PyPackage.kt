// Stand-in for the host's Python support: an installed package (a `*.dist-info` folder).
package com.jetbrains.python.packaging

class PyPackage(val name: String, val version: String) {
    /** Same normalised name, and the version satisfies every version spec of [requirement]. */
    fun matches(requirement: PyRequirement): Boolean =
        normalize(name) == normalize(requirement.name) && requirement.versionSpecs.all { (op, v) -> satisfies(op, v) }

    private fun satisfies(op: String, v: String): Boolean {
        val c = compare(version, v)
        return when (op) {
            "==", "===" -> c == 0
            "!=" -> c != 0
            ">=" -> c >= 0
            "<=" -> c <= 0
            ">" -> c > 0
            "<" -> c < 0
            "~=" -> c >= 0 && compare(version.split('.').take(v.split('.').size - 1).joinToString("."), v.substringBeforeLast('.')) == 0
            else -> true
        }
    }

    override fun toString() = "$name $version"

    companion object {
        private fun normalize(name: String) = name.lowercase().replace(Regex("[-_.]+"), "-")

        /**
         * Only the leading digits of each dot-separated part count, so 1.0rc1 equals 1.0 here,
         * unlike PEP 440 ordering, where a pre-release sorts before its release.
         */
        private fun compare(a: String, b: String): Int {
            val x = a.split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
            val y = b.split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(x.size, y.size)) {
                val d = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
                if (d != 0) return d
            }
            return 0
        }
    }
}
