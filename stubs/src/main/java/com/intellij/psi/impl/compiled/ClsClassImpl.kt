// Stand-in for the IDE host: classes and methods of library jars, read from their class files.
package com.intellij.psi.impl.compiled

import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiCompiledElement
import com.intellij.psi.PsiMethod
import com.intellij.psi.impl.LightElement
import com.intellij.psi.impl.LightPsiFile
import java.io.DataInputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.jar.JarFile

class ClsClassImpl(file: LightPsiFile, override val qualifiedName: String, private val superName: String?,
                   private val classes: Map<String, ClsClassImpl>) : LightElement(file, TextRange(0, 0)), PsiClass, PsiCompiledElement {
    override val name: String get() = qualifiedName.substringAfterLast('.')
    /**
     * Nested classes, which JarClasses stores under dotted names, still get no containing class
     * here; IntelliJ's compiled classes return their outer class.
     */
    override val containingClass: PsiClass? get() = null
    /**
     * The superclass is looked up only among classes of the same jar, so one from another jar or
     * the JDK, java.lang.Object included, gives null; IntelliJ resolves it across all libraries
     * and the JDK.
     */
    override val superClass: PsiClass? get() = superName?.let { classes[it] }
    override var methods: Array<PsiMethod> = emptyArray()
    override fun toString() = "ClsClass:$qualifiedName"
}

class ClsMethodImpl(file: LightPsiFile, override val name: String, override val parameterTypes: List<String>,
                    override val containingClass: PsiClass) : LightElement(file, TextRange(0, 0)), PsiMethod, PsiCompiledElement {
    override fun toString() = "ClsMethod:${containingClass.qualifiedName}#$name$parameterTypes"
}

/** The classes of a jar by qualified name; read once per jar and modification time. */
object JarClasses {
    private val cache = ConcurrentHashMap<Pair<Project, String>, Pair<Long, Map<String, ClsClassImpl>>>()

    fun get(project: Project, jar: VirtualFile): Map<String, ClsClassImpl> {
        val cached = cache[project to jar.path]
        if (cached != null && cached.first == jar.timeStamp) return cached.second
        return read(project, jar).also { cache[project to jar.path] = jar.timeStamp to it }
    }

    private fun read(project: Project, jar: VirtualFile): Map<String, ClsClassImpl> {
        val file = LightPsiFile(project, jar, Language.getOrCreate("JAVA"), "")
        val classes = HashMap<String, ClsClassImpl>()
        JarFile(jar.toNioPath().toFile()).use { j ->
            j.entries().asSequence().filter { it.name.endsWith(".class") && !it.name.endsWith("module-info.class") }.forEach { e ->
                val c = ClassFileReader(DataInputStream(j.getInputStream(e).readBytes().inputStream()))
                val fqn = javaName(c.name)
                if (fqn.substringAfterLast('.').firstOrNull()?.isDigit() == true) return@forEach
                val cls = ClsClassImpl(file, fqn, c.superName?.let(::javaName), classes)
                cls.methods = c.methods.filter { it.first != "<clinit>" }.map { (n, d) ->
                    ClsMethodImpl(file, if (n == "<init>") cls.name else n, parameterTypes(d), cls)
                }.toTypedArray()
                classes[fqn] = cls
            }
        }
        return classes
    }

    private fun javaName(internal: String) = internal.replace('/', '.').replace('$', '.')

    /** "(Ljava/lang/String;[I)V" -> [String, int[]]. */
    private fun parameterTypes(descriptor: String): List<String> {
        val types = mutableListOf<String>()
        var i = 1
        while (descriptor[i] != ')') {
            var dims = 0
            while (descriptor[i] == '[') { dims++; i++ }
            val t = if (descriptor[i] == 'L') descriptor.substring(i + 1, descriptor.indexOf(';', i)).also { i += it.length + 2 }
                .substringAfterLast('/').substringAfterLast('$')
            else PRIMITIVES.getValue(descriptor[i++])
            types.add(t + "[]".repeat(dims))
        }
        return types
    }

    private val PRIMITIVES = mapOf('B' to "byte", 'C' to "char", 'D' to "double", 'F' to "float", 'I' to "int",
        'J' to "long", 'S' to "short", 'Z' to "boolean")
}

/** Reads a class file's name, superclass name and methods (name, descriptor). */
private class ClassFileReader(input: DataInputStream) {
    val name: String
    val superName: String?
    val methods = mutableListOf<Pair<String, String>>()

    init {
        input.skipBytes(8)
        val utf8 = HashMap<Int, String>()
        val classRefs = HashMap<Int, Int>()
        val count = input.readUnsignedShort()
        var i = 1
        while (i < count) {
            when (val tag = input.readUnsignedByte()) {
                1 -> utf8[i] = input.readUTF()
                7 -> classRefs[i] = input.readUnsignedShort()
                5, 6 -> { input.skipBytes(8); i++ }
                3, 4, 9, 10, 11, 12, 17, 18 -> input.skipBytes(4)
                15 -> input.skipBytes(3)
                8, 16, 19, 20 -> input.skipBytes(2)
                else -> error("Bad constant pool tag $tag")
            }
            i++
        }
        input.skipBytes(2)
        name = utf8.getValue(classRefs.getValue(input.readUnsignedShort()))
        superName = input.readUnsignedShort().takeIf { it != 0 }?.let { utf8[classRefs[it]] }
        input.skipBytes(2 * input.readUnsignedShort())
        repeat(2) { pass ->
            repeat(input.readUnsignedShort()) {
                input.skipBytes(2)
                val n = utf8.getValue(input.readUnsignedShort())
                val d = utf8.getValue(input.readUnsignedShort())
                if (pass == 1) methods.add(n to d)
                repeat(input.readUnsignedShort()) { input.skipBytes(2); input.skipBytes(input.readInt()) }
            }
        }
    }
}
