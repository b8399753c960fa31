package com.jetbrains.cidr.lang.daemon.clang.tidy

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project

/**
 * What a clang-tidy run on a file starts from: the file's text and path, and its project.
 */
class ClangTidyAnnotatorInfo(val project: Project, val document: Document, val inputFileName: String)
