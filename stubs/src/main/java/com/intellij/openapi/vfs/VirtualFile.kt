// Stand-in for the IDE host: the virtual file system is the real one (each file is a path).
package com.intellij.openapi.vfs

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

open class VirtualFile(private val nio: Path) {
    val name: String get() = nio.fileName?.toString() ?: nio.toString()
    val extension: String? get() = name.substringAfterLast('.', "").ifEmpty { null }
    val path: String get() = nio.toString().replace(File.separatorChar, '/')
    val url: String get() = "file://$path"
    val isDirectory: Boolean get() = Files.isDirectory(nio)
    val isValid: Boolean get() = Files.exists(nio)
    fun exists(): Boolean = isValid
    val length: Long get() = Files.size(nio)
    val timeStamp: Long get() = nio.toFile().lastModified()
    val parent: VirtualFile? get() = nio.toAbsolutePath().parent?.let { VirtualFile(it) }
    val children: Array<VirtualFile>
        get() = if (!isDirectory) emptyArray() else
            Files.list(nio).use { s -> s.sorted().map { VirtualFile(it) }.toList().toTypedArray() }

    fun toNioPath(): Path = nio
    fun findChild(name: String): VirtualFile? = nio.resolve(name).takeIf { Files.exists(it) }?.let { VirtualFile(it) }
    fun findFileByRelativePath(relPath: String): VirtualFile? = nio.resolve(relPath).normalize().takeIf { Files.exists(it) }?.let { VirtualFile(it) }
    fun contentsToByteArray(): ByteArray = Files.readAllBytes(nio)
    /**
     * Writes to disk at once, with no write action and no change event. The platform requires the
     * former and sends the latter.
     */
    fun setBinaryContent(content: ByteArray) { Files.write(nio, content) }
    /**
     * Does nothing, because each property above reads the disk directly and nothing is cached to
     * refresh.
     */
    fun refresh(asynchronous: Boolean, recursive: Boolean) {}

    /**
     * Two instances for the same normalised absolute path are equal. The platform keeps one
     * instance per file and compares by identity.
     */
    override fun equals(other: Any?) = other is VirtualFile && other.nio.toAbsolutePath().normalize() == nio.toAbsolutePath().normalize()
    override fun hashCode() = nio.toAbsolutePath().normalize().hashCode()
    override fun toString() = "file://$path"
}

open class LocalFileSystem {
    fun findFileByIoFile(file: File): VirtualFile? = findFileByNioFile(file.toPath())
    fun findFileByNioFile(file: Path): VirtualFile? = if (Files.exists(file)) VirtualFile(file) else null

    companion object {
        private val instance = LocalFileSystem()

        @JvmStatic
        fun getInstance() = instance
    }
}

object VfsUtil {
    @JvmStatic
    fun findFileByIoFile(file: File, refreshIfNeeded: Boolean): VirtualFile? = LocalFileSystem.getInstance().findFileByIoFile(file)

    @JvmStatic
    fun findFile(file: Path, refreshIfNeeded: Boolean): VirtualFile? = LocalFileSystem.getInstance().findFileByNioFile(file)

    @JvmStatic
    fun loadText(file: VirtualFile): String = String(file.contentsToByteArray(), Charsets.UTF_8)

    @JvmStatic
    fun isAncestor(ancestor: VirtualFile, file: VirtualFile, strict: Boolean): Boolean {
        val a = ancestor.toNioPath().toAbsolutePath().normalize()
        val f = file.toNioPath().toAbsolutePath().normalize()
        return f.startsWith(a) && (!strict || a != f)
    }
}
