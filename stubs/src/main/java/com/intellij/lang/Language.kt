// Stand-in for the IDE host: languages by id, and per-language extensions.
package com.intellij.lang

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement
import com.intellij.util.KeyedLazyInstance
import java.util.concurrent.ConcurrentHashMap

open class Language protected constructor(val id: String, val baseLanguage: Language? = null) {
    open val displayName: String get() = id

    override fun toString() = "Language: $id"

    companion object {
        private val registered = ConcurrentHashMap<String, Language>()

        /** Matches extensions registered for every language. */
        @JvmField
        val ANY: Language = getOrCreate("any")

        /** The stand-in's light parsers create the languages they parse. */
        @JvmStatic
        fun getOrCreate(id: String, base: Language? = null): Language = registered.getOrPut(id) { Language(id, base) }
    }
}

/** Extensions of one point keyed by language id; "any" applies to all languages. */
open class LanguageExtension<T>(private val epName: ExtensionPointName<out KeyedLazyInstance<T>>) {
    fun allForLanguage(language: Language): List<T> {
        val result = mutableListOf<T>()
        var l: Language? = language
        while (l != null) {
            val id = l.id
            epName.extensionList.filter { it.getKey() == id }.forEach { result.add(it.getInstance()) }
            l = l.baseLanguage
        }
        return result
    }

    fun allForLanguageOrAny(language: Language): List<T> =
        allForLanguage(language) + (if (language == Language.ANY) emptyList() else allForLanguage(Language.ANY))
}

/** The bean behind <xxx language="..." implementationClass="..."/>; the instance is created once. */
open class LanguageExtensionPoint<T> : KeyedLazyInstance<T> {
    @JvmField
    var language: String = ""
    @JvmField
    var implementationClass: String = ""
    @JvmField
    var classLoader: ClassLoader? = null

    private val created by lazy {
        @Suppress("UNCHECKED_CAST")
        Class.forName(implementationClass, true, classLoader ?: javaClass.classLoader).getDeclaredConstructor()
            .apply { isAccessible = true }.newInstance() as T
    }

    override fun getKey() = language
    override fun getInstance(): T = created
}

/** A node of the light syntax tree: here each node is its PSI element. */
interface ASTNode {
    val psi: PsiElement
    val text: String
}
