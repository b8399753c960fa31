// Part of the stand-in clion-clangd: clangd's crash stack dump (LLVM's `#N 0x...` frames on its error output) goes to
// this server's error output between the markers that the maker's clangd puts around its own. The IDE then logs the
// dump and ends a server whose clangd goes on after it, as Debian's clangd does after a SIGSEGV sent by `kill`.
package clionclangd

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

internal class StackDump {
  private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "clangd stack dump").apply { isDaemon = true } }
  private var end: ScheduledFuture<*>? = null

  /** Takes a line of clangd's error output; true when it is a frame of a stack dump, which ends when no frame follows for a while. */
  @Synchronized
  fun accept(line: String): Boolean {
    if (!FRAME.containsMatchIn(line)) return false
    end.let { if (it == null) System.err.println("---Stack Dump Begin---") else it.cancel(false) }
    System.err.println(line)
    end = executor.schedule(::finish, 300, TimeUnit.MILLISECONDS)
    return true
  }

  @Synchronized
  private fun finish() {
    System.err.println("---Stack Dump End---")
    end = null
  }

  companion object {
    private val FRAME = Regex("^\\s*#\\d+ 0x[0-9a-f]+ ")
  }
}
