@file:JvmName("ObfuscatorKt")

package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp

import com.intellij.openapi.util.text.StringUtil

internal fun normalizePath(path: String): String {
  val parts = StringUtil.tokenize(path, "/\\")
  val normalizedParts = mutableListOf<String>()
  if (path.startsWith("/")) {
    normalizedParts.add("")
  }
  for (part in parts) {
    when (part) {
      "." -> continue
      ".." -> {
        if (normalizedParts.isNotEmpty() && normalizedParts.last() != "..") {
          // the root stays: a step above it leads to it
          if (normalizedParts.last().isNotEmpty()) normalizedParts.removeAt(normalizedParts.size - 1)
        }
        else {
          normalizedParts.add(part)
        }
      }
      else -> normalizedParts.add(part)
    }
  }
  return normalizedParts.joinToString("/")
}

internal fun String.obfuscatePathImpl(mapping: MutableMap<String,String>): String {
  val parts = StringUtil.tokenize(this, "/\\")
  val obfuscated = mutableListOf<String>()
  if (this.startsWith("/")) {
    obfuscated.add("")
  }
  for (part in parts) {
    val obfuscatedPart = mapping.computeIfAbsent(part) {
      val dotIndex = if (part.length > 2) it.lastIndexOf('.') else -1 // not for . and ..
      val postfix = if (dotIndex >= 0) "." + it.substring(dotIndex + 1) else ""
      "fd${mapping.size}" + postfix
    }
    obfuscated.add(obfuscatedPart)
  }
  return obfuscated.joinToString("/")
}
