// Stand-in for the IDE host: a UI executor as coroutine context (the EDT).
@file:JvmName("AppUIExecutorEx")

package com.intellij.openapi.application.impl

import com.intellij.openapi.application.AppUIExecutor
import com.intellij.openapi.application.EdtDispatcher
import kotlin.coroutines.CoroutineContext

fun AppUIExecutor.coroutineDispatchingContext(): CoroutineContext = EdtDispatcher

/**
 * Ignores the executor and always gives the EDT dispatcher.
 */
@JvmName("coroutineDispatchingContextOf")
fun coroutineDispatchingContext(executor: AppUIExecutor): CoroutineContext = EdtDispatcher
