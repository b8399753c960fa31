// Stand-in for the IntelliJ Platform's PsiDocumentManager: the document of a PsiFile is its file's document.
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project

class PsiDocumentManager(private val project: Project) {
  fun getDocument(file: PsiFile): Document? = file.getVirtualFile()?.let { FileDocumentManager.getInstance().getDocument(it) }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiDocumentManager = project.getService(PsiDocumentManager::class.java)
  }
}
