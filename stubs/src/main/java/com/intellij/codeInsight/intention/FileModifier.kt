// Stand-in for the IDE host: marks fields that intention preview may keep when it copies a fix.
package com.intellij.codeInsight.intention

interface FileModifier {
    @Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
    @Retention(AnnotationRetention.RUNTIME)
    annotation class SafeFieldForPreview
}
