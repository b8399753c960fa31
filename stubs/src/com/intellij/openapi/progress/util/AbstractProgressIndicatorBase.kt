// Stand-in for the IntelliJ Platform's AbstractProgressIndicatorBase: a plain progress indicator.
package com.intellij.openapi.progress.util

import com.intellij.openapi.progress.ProgressIndicatorBase

open class AbstractProgressIndicatorBase : ProgressIndicatorBase()
