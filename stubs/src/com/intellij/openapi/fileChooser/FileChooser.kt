// Stand-in for the IntelliJ Platform's file chooser: a Swing JFileChooser that picks one file or folder.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Component
import javax.swing.JFileChooser

/**
 * Only one file or folder is chosen here, whereas the platform's descriptor also covers jars, jar
 * contents and multiple selection.
 */
class FileChooserDescriptor(val chooseFiles: Boolean, val chooseFolders: Boolean) {
  var title: String? = null
    private set

  fun withTitle(title: String): FileChooserDescriptor = apply { this.title = title }
}

object FileChooserDescriptorFactory {
  @JvmStatic
  fun createSingleFolderDescriptor(): FileChooserDescriptor = FileChooserDescriptor(chooseFiles = false, chooseFolders = true)
}

object FileChooser {
  @JvmStatic
  fun chooseFile(descriptor: FileChooserDescriptor, parent: Component?, project: Project?, toSelect: VirtualFile?): VirtualFile? {
    val chooser = JFileChooser(toSelect?.toNioPath()?.toFile())
    chooser.dialogTitle = descriptor.title
    chooser.fileSelectionMode = when {
      descriptor.chooseFiles && descriptor.chooseFolders -> JFileChooser.FILES_AND_DIRECTORIES
      descriptor.chooseFolders -> JFileChooser.DIRECTORIES_ONLY
      else -> JFileChooser.FILES_ONLY
    }
    if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) return null
    return LocalFileSystem.getInstance().findFileByNioFile(chooser.selectedFile.toPath())
  }
}
