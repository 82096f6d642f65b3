@file:JvmName("HttpInspectionKt")

package org.jetbrains.security.plugin.codeInsight

fun String.isHttpUrl() = contains("http://")
