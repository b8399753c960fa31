// Stand-in for the IntelliJ Platform's EnumComboBoxModel: a combo-box model of an enum's constants.
package com.intellij.ui

import javax.swing.DefaultComboBoxModel

class EnumComboBoxModel<E : Enum<E>>(enumClass: Class<E>) : DefaultComboBoxModel<E>(enumClass.enumConstants)
