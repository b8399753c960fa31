/*
 * Runs the IDE side of a JSON-lines link to the LLDB frontend. connect waits on a loopback server
 * socket for the frontend's one connection, then starts a daemon reader thread. Each command goes
 * through request, which registers a future under a fresh id in pending, writes one line and
 * blocks until the reader completes that future from the matching reply. Messages without an id
 * are events passed to the handler. When the stream ends, the reader closes the socket and fails
 * every waiting request, so connect must run before any request.
 */
package com.jetbrains.cidr.execution.debugger.backend.lldb

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.util.Key
import com.jetbrains.cidr.ArchitectureType
import com.jetbrains.cidr.execution.debugger.CidrDebuggerLog
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.LLFrame
import com.jetbrains.cidr.execution.debugger.backend.LLThread
import com.jetbrains.cidr.execution.debugger.formatters.natvis.NatvisLoader
import java.io.File
import java.io.IOException
import java.io.Writer
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * The driver of the LLDB frontend. It opens a local port, which the frontend started with it as its argument connects
 * to. They speak JSON lines: a request `{"id", "command", ...}` is answered by `{"id", "result"}` or `{"id", "error"}`;
 * the frontend tells of the program's stops, runs and exit by `{"event", ...}`.
 */
class LLDBDriver(handler: Handler, val configuration: LLDBDriverConfiguration, val architectureType: ArchitectureType) :
  DebuggerDriver(handler) {
  /**
   * Port 0 lets the system choose a free port, which port reports; bound to loopback, it is
   * reachable only from this machine.
   */
  private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
  private lateinit var socket: Socket
  private lateinit var output: Writer
  private val nextId = AtomicInteger()
  /**
   * Futures of requests sent but not yet answered, keyed by id; request threads and the reader
   * thread both touch it, hence the concurrent map.
   */
  private val pending = ConcurrentHashMap<Int, CompletableFuture<JsonElement>>()
  @Volatile private var natvisEnabled = false

  /** The port the frontend connects to. */
  val port: Int get() = server.localPort

  /** Loads natvis files into LLDB. */
  val natvisLoader: NatvisLoader get() = configuration.natvisLoader

  /** LLDB's natvis renderers are set up (or not). */
  fun setNatvisEnabled(enabled: Boolean) {
    natvisEnabled = enabled
  }

  /** What an LLDB command printed, and its error. */
  class CommandOutput(val output: String, val error: String)

  override fun connect(frontend: ProcessHandler) {
    /**
     * A 200 ms accept timeout lets the loop check, about five times a second, whether the frontend
     * died or the 30 s deadline passed.
     */
    server.soTimeout = 200
    val deadline = System.currentTimeMillis() + CONNECT_TIMEOUT_MS
    /**
     * use closes the server socket once the loop ends, by connection or by exception, so no second
     * frontend can connect.
     */
    server.use {
      while (!::socket.isInitialized) {
        try {
          socket = server.accept()
        }
        catch (e: SocketTimeoutException) {
          if (frontend.isProcessTerminated || System.currentTimeMillis() > deadline) {
            throw ExecutionException(LLDBBundle.message("error.lldbfrontend.not.connected"))
          }
        }
      }
    }
    output = socket.getOutputStream().bufferedWriter()
    thread(isDaemon = true, name = "LLDB frontend reader") { read() }
  }

  private fun read() {
    try {
      socket.getInputStream().bufferedReader().forEachLine { line ->
        val message = JsonParser.parseString(line).asJsonObject
        val id = message["id"]
        if (id != null) {
          // A reply removes its future, so each id is answered once; an error reply completes it
          // exceptionally, and request unwraps and rethrows that.
          val reply = pending.remove(id.asInt)!!
          val error = message["error"]
          if (error != null) reply.completeExceptionally(DebuggerCommandException(error.asString)) else reply.complete(message["result"])
        }
        else when (message["event"].asString) {
          "stopped" -> handler.handleStopped(thread(message["thread"]), frame(message["thread"]), message["reason"].asString)
          "running" -> handler.handleRunning()
          "exited" -> handler.handleExited(message["code"].asInt)
        }
      }
    }
    catch (e: IOException) {
      CidrDebuggerLog.LOG.debug("LLDB frontend connection closed", e)
    }
    // a request sent from now on fails to be written instead of waiting for a reply
    socket.close()
    // Without this, callers blocked in join would wait forever once the frontend is gone.
    pending.values.forEach { it.completeExceptionally(DebuggerCommandException(LLDBBundle.message("error.lldbfrontend.disconnected"))) }
  }

  private fun request(command: String, vararg arguments: Pair<String, Any?>): JsonElement {
    val id = nextId.incrementAndGet()
    val reply = CompletableFuture<JsonElement>()
    // Registered before writing, so a reply that arrives at once still finds its future.
    pending[id] = reply
    val message = GSON.toJson(mapOf("id" to id, "command" to command) + arguments)
    try {
      // Lines from requests on different threads must not interleave in the shared writer.
      synchronized(output) {
        output.write(message + "\n")
        output.flush()
      }
      // Blocks the caller, with no timeout, until the reader thread answers or fails this id.
      return reply.join()
    }
    catch (e: IOException) {
      pending.remove(id)
      throw DebuggerCommandException(LLDBBundle.message("error.lldbfrontend.disconnected"))
    }
    catch (e: CompletionException) {
      // join wraps the reader's DebuggerCommandException in a CompletionException; throwing the
      // cause gives callers the original.
      throw e.cause ?: e
    }
  }

  private fun thread(json: JsonElement): LLThread = json.asJsonObject.let {
    // A JSON null name becomes a null name; id and frozen must be present.
    LLThread(it["id"].asLong, it["name"].takeUnless { name -> name.isJsonNull }?.asString, it["frozen"].asBoolean)
  }

  private fun frame(thread: JsonElement): LLFrame = thread.asJsonObject["frame"].asJsonObject.let {
    LLFrame(it["index"].asInt, it.string("function"), it.string("file"), it["line"].asInt)
  }

  /**
   * Gives null both when the field is absent and when it is JSON null.
   */
  private fun JsonObject.string(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString

  override fun launch(commandLine: GeneralCommandLine, breakpoints: List<Pair<String, Int>>) {
    // With no working directory set, File("") resolves to the IDE process's current directory;
    // breakpoints go as file and line objects.
    request("launch",
            "executable" to commandLine.getExePath(),
            "arguments" to commandLine.getParametersList(),
            "directory" to (commandLine.getWorkDirectory() ?: File("")).absolutePath,
            "environment" to commandLine.getEffectiveEnvironment(),
            "breakpoints" to breakpoints.map { (file, line) -> mapOf("file" to file, "line" to line) })
  }

  override fun resume() {
    request("resume")
  }

  /**
   * Each array element is a thread object that also carries its current frame, so thread and frame
   * both read it.
   */
  override fun getThreads(): List<Pair<LLThread, LLFrame>> = request("threads").asJsonArray.map { thread(it) to frame(it) }

  override fun disassemble(thread: LLThread, frame: LLFrame): String =
    request("disassemble", "thread" to thread.id, "frame" to frame.index).asString

  override fun freezeThread(thread: LLThread) {
    request("freeze", "thread" to thread.id)
  }

  override fun unfreezeThread(thread: LLThread) {
    request("unfreeze", "thread" to thread.id)
  }

  override fun freezeOtherThreads(thread: LLThread) {
    request("freeze_others", "thread" to thread.id)
  }

  override fun unfreezeAllThreads(thread: LLThread) {
    request("unfreeze_all")
  }

  /** Runs an LLDB command in the context. */
  @Throws(DebuggerCommandException::class)
  fun executeDebuggerCommandWithOutput(context: DebuggerCommandContext, command: String): CommandOutput {
    // A context built without an execution context sends -1 for both thread and frame.
    val result = request("interpreter", "thread" to context.threadId, "frame" to context.frameIndex, "text" to command).asJsonObject
    return CommandOutput(result["output"].asString, result["error"].asString)
  }

  /**
   * Output and error are joined with no separator, so a failing command returns its error text
   * after any output.
   */
  override fun executeInterpreterCommand(threadId: Long, frameIndex: Int, command: String): String =
    executeDebuggerCommandWithOutput(DebuggerCommandContext.Builder().withExecutionContext(threadId, frameIndex).build(), command)
      .let { it.output + it.error }

  override fun abort() {
    // If the frontend never connected, only the server socket needs closing; return passes on the
    // Unit that close yields.
    if (!::socket.isInitialized) return server.close()
    try {
      // Asks the frontend to exit; if it is already gone the request fails, and that is only
      // logged.
      request("exit")
    }
    catch (e: DebuggerCommandException) {
      CidrDebuggerLog.LOG.debug("LLDB frontend gone before exit", e)
    }
    socket.close()
  }

  companion object {
    /** Set on the frontend's command line when the bundled STL pretty printers are on its PYTHONPATH. */
    @JvmField
    val ENABLE_STL_RENDERERS: Key<Boolean> = Key.create("LLDB_ENABLE_STL_RENDERERS")

    private const val CONNECT_TIMEOUT_MS = 30_000L
    private val GSON = Gson()
  }
}
