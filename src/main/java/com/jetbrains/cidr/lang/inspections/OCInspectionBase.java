package com.jetbrains.cidr.lang.inspections;

import com.intellij.codeInspection.LocalInspectionTool;

/**
 * An inspection of C/C++ code.
 */
public abstract class OCInspectionBase extends LocalInspectionTool {
}
