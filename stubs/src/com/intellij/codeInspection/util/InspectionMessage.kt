// Stand-in for the IntelliJ Platform's InspectionMessage marker annotation: a text shown as a problem's message.
package com.intellij.codeInspection.util

@Target(AnnotationTarget.TYPE, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FUNCTION, AnnotationTarget.FIELD)
annotation class InspectionMessage
