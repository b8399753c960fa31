// Stand-in for the IntelliJ Platform's threading annotations.
package com.intellij.util.concurrency.annotations

@Retention(AnnotationRetention.BINARY)
annotation class RequiresBackgroundThread

@Retention(AnnotationRetention.BINARY)
annotation class RequiresEdt

@Retention(AnnotationRetention.BINARY)
annotation class RequiresReadLock
