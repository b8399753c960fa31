// Stand-in for the IntelliJ Platform's save dialog: a Swing JFileChooser that picks the file to write, in the project's folder.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileWrapper
import java.io.File
import javax.swing.JFileChooser

class FileSaverDescriptor(val title: String, val description: String)

interface FileSaverDialog {
  /** Asks where to save, [filename] filled in; null when cancelled. */
  fun save(filename: String?): VirtualFileWrapper?
}

class FileChooserFactory {
  fun createSaveFileDialog(descriptor: FileSaverDescriptor, project: Project?): FileSaverDialog = object : FileSaverDialog {
    override fun save(filename: String?): VirtualFileWrapper? {
      val dir = File(project?.getBasePath() ?: System.getProperty("user.home"))
      val chooser = JFileChooser(dir)
      chooser.dialogTitle = descriptor.title
      chooser.toolTipText = descriptor.description
      if (filename != null) chooser.selectedFile = File(dir, filename)
      if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return null
      return VirtualFileWrapper(chooser.selectedFile)
    }
  }

  companion object {
    private val instance = FileChooserFactory()

    @JvmStatic
    fun getInstance(): FileChooserFactory = instance
  }
}
