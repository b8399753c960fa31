// Stand-in for the IntelliJ Platform's java.nio path helpers.
package com.intellij.util.io

import java.nio.file.Files
import java.nio.file.Path

/** Makes the folder and its missing parents. */
fun Path.createDirectories(): Path = Files.createDirectories(this)
