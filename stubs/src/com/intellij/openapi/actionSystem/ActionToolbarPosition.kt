// Stand-in for the IntelliJ Platform's ActionToolbarPosition: the side of a decorated component that its toolbar is on.
package com.intellij.openapi.actionSystem

enum class ActionToolbarPosition { TOP, BOTTOM, LEFT, RIGHT }
