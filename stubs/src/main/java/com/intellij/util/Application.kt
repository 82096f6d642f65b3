// Stand-in for the IDE host: shortcut to the application.
@file:JvmName("ApplicationKt")

package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

val application: Application get() = ApplicationManager.getApplication()
