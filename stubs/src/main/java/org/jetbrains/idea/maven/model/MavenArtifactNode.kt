// Stand-in for the host's Maven support: a resolved artifact and its node in the dependency tree.
package org.jetbrains.idea.maven.model

class MavenId(val groupId: String?, val artifactId: String?, val version: String?) {
    /** "groupId:artifactId:version", the id the plug-in names a Maven module by. */
    val key: String get() = "$groupId:$artifactId:$version"

    override fun toString() = key
}

class MavenArtifact(val groupId: String, val artifactId: String, val version: String) {
    override fun toString() = "$groupId:$artifactId:$version"
}

class MavenArtifactNode(val artifact: MavenArtifact, val dependencies: List<MavenArtifactNode>) {
    override fun toString() = artifact.toString()
}
