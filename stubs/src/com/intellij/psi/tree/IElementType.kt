// Stand-in for the IntelliJ Platform's element types: a token or node type known by its name, and sets of them.
package com.intellij.psi.tree

open class IElementType(val debugName: String) {
  override fun toString(): String = debugName
}

class TokenSet private constructor(private val types: Set<IElementType>) {
  operator fun contains(type: IElementType?): Boolean = type in types

  companion object {
    @JvmStatic
    fun create(vararg types: IElementType): TokenSet = TokenSet(types.toSet())
  }
}
