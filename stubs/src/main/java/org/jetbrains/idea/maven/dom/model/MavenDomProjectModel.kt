// Stand-in for the host's Maven support: the DOM of a pom (only the parts the plug-in reads).
package org.jetbrains.idea.maven.dom.model

import com.intellij.util.xml.XmlNode
import com.intellij.util.xml.DomElement
import com.intellij.util.xml.GenericDomValue

class MavenDomProjectModel(node: XmlNode?) : DomElement(node) {
    val dependencies: MavenDomDependencies get() = MavenDomDependencies(sub("dependencies"))
    val dependencyManagement: MavenDomDependencyManagement get() = MavenDomDependencyManagement(sub("dependencyManagement"))
    val mavenParent: MavenDomParent get() = MavenDomParent(sub("parent"))
}

class MavenDomDependencyManagement(node: XmlNode?) : DomElement(node) {
    val dependencies: MavenDomDependencies get() = MavenDomDependencies(sub("dependencies"))
}

class MavenDomDependencies(node: XmlNode?) : DomElement(node) {
    val dependencies: List<MavenDomDependency> get() = subs("dependency").map { MavenDomDependency(it) }
}

class MavenDomDependency(node: XmlNode?) : DomElement(node) {
    val groupId: GenericDomValue<String> get() = GenericDomValue(sub("groupId"))
    val artifactId: GenericDomValue<String> get() = GenericDomValue(sub("artifactId"))
    val version: GenericDomValue<String> get() = GenericDomValue(sub("version"))
    val scope: GenericDomValue<String> get() = GenericDomValue(sub("scope"))
}

class MavenDomParent(node: XmlNode?) : DomElement(node) {
    val relativePath: GenericDomValue<String> get() = GenericDomValue(sub("relativePath"))
}
