// Stand-in for the IntelliJ Platform's Navigatable: something the IDE can go to.
package com.intellij.pom

interface Navigatable
