// Stand-in for the IntelliJ Platform's AnalysisScope: the files a batch inspection run covers.
package com.intellij.analysis

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class AnalysisScope(val project: Project, val files: Collection<VirtualFile>)
