// Stand-in for the IDE host: the Java PSI of classes and methods, as far as the API-usage check reads it.
package com.intellij.psi

interface PsiMember : PsiModifierListOwner {
    val containingClass: PsiClass?
}

/**
 * The bases searched here are only the superclass chain, and signatures match by erased simple
 * type names. The platform also searches interfaces and compares full types.
 */
interface PsiClass : PsiMember, PsiNamedElement {
    val qualifiedName: String?
    val superClass: PsiClass?
    val methods: Array<PsiMethod>

    /** Methods named [name], of this class and (with [checkBases]) its superclasses. */
    fun findMethodsByName(name: String, checkBases: Boolean): Array<PsiMethod> =
        (methods.filter { it.name == name } + (if (checkBases) superClass?.findMethodsByName(name, true).orEmpty().toList() else emptyList()))
            .toTypedArray()

    /** A method with the name and parameter types of [patternMethod]. */
    fun findMethodBySignature(patternMethod: PsiMethod, checkBases: Boolean): PsiMethod? =
        findMethodsByName(patternMethod.name, checkBases).firstOrNull { it.parameterTypes == patternMethod.parameterTypes }
}

interface PsiMethod : PsiMember, PsiNamedElement {
    override val name: String

    /** The parameters' erased types by simple name ("String", "int[]"). */
    val parameterTypes: List<String>
}
