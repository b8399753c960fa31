// Stand-in for the IntelliJ Platform's NlsSafe marker annotation.
package com.intellij.openapi.util

@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FIELD,
        AnnotationTarget.LOCAL_VARIABLE, AnnotationTarget.TYPE, AnnotationTarget.PROPERTY)
annotation class NlsSafe
