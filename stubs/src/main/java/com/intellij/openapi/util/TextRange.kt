// Stand-in for the IDE host: a half-open [start, end) range of text offsets.
package com.intellij.openapi.util

/**
 * Any offsets are accepted here, including negative ones or an end before the start, which gives a
 * negative length. The platform's TextRange constructor rejects such ranges.
 */
open class TextRange(val startOffset: Int, val endOffset: Int) {
    val length: Int get() = endOffset - startOffset
    val isEmpty: Boolean get() = startOffset >= endOffset

    fun substring(text: String): String = text.substring(startOffset, endOffset)
    fun contains(offset: Int) = offset in startOffset until endOffset
    fun contains(range: TextRange) = startOffset <= range.startOffset && range.endOffset <= endOffset
    fun replace(text: String, replacement: String) = text.substring(0, startOffset) + replacement + text.substring(endOffset)

    override fun equals(other: Any?) = other is TextRange && other.startOffset == startOffset && other.endOffset == endOffset
    override fun hashCode() = startOffset * 31 + endOffset
    override fun toString() = "($startOffset,$endOffset)"

    companion object {
        @JvmStatic
        fun from(offset: Int, length: Int) = TextRange(offset, offset + length)

        @JvmStatic
        fun create(start: Int, end: Int) = TextRange(start, end)
    }
}
