// Stand-in for the IntelliJ Platform's PsiManager and FileViewProvider: the PSI of a file is the file itself.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class FileViewProvider(private val file: VirtualFile) {
  fun getVirtualFile(): VirtualFile = file
}

class PsiManager(private val project: Project) {
  fun findFile(file: VirtualFile): PsiFile? = if (file.isDirectory || !file.isValid) null else PsiFile(project, file)

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiManager = project.getService(PsiManager::class.java)
  }
}
