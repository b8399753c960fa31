# Stand-in for the maker's LLDB `renderers` package (natvis renderers), imported by LLDB's embedded Python from the
# IDE's bundled formatters folder: the commands the IDE sends, and natvis DisplayStrings given to LLDB as type summaries.
