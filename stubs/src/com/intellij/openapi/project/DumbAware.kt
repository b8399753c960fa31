// Stand-in for the IntelliJ Platform's DumbAware: marks what works while indexes are being built.
package com.intellij.openapi.project

interface DumbAware
