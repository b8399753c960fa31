// Stand-in for the IntelliJ Platform's progress indicator; its text is printed.
package com.intellij.openapi.progress

open class ProcessCanceledException : RuntimeException {
  constructor() : super()
  constructor(cause: Throwable?) : super(cause)
}

interface ProgressIndicator {
  fun start()
  fun stop()
  fun isRunning(): Boolean
  fun cancel()
  fun isCanceled(): Boolean
  fun checkCanceled()
  fun setText(text: String?)
  fun getText(): String?
  fun setText2(text: String?)
  fun getText2(): String?
  fun setFraction(fraction: Double)
  fun getFraction(): Double
  fun setIndeterminate(indeterminate: Boolean)
  fun isIndeterminate(): Boolean
}

open class ProgressIndicatorBase : ProgressIndicator {
  @Volatile private var running = false
  @Volatile private var canceled = false
  @Volatile private var text: String? = null
  @Volatile private var text2: String? = null
  @Volatile private var fraction = 0.0
  @Volatile private var indeterminate = true

  override fun start() { running = true; canceled = false }
  override fun stop() { running = false }
  override fun isRunning(): Boolean = running
  override fun cancel() { canceled = true }
  override fun isCanceled(): Boolean = canceled
  override fun checkCanceled() { if (isCanceled() && !Cancellation.isInNonCancelableSection()) throw ProcessCanceledException() }
  override fun setText(text: String?) {
    // This stub prints each new non-null text to standard output; the platform's indicator only
    // stores it for display.
    if (text != null && text != this.text) println("[progress] $text")
    this.text = text
  }
  override fun getText(): String? = text
  override fun setText2(text: String?) { text2 = text }
  override fun getText2(): String? = text2
  override fun setFraction(fraction: Double) { this.fraction = fraction }
  override fun getFraction(): Double = fraction
  override fun setIndeterminate(indeterminate: Boolean) { this.indeterminate = indeterminate }
  override fun isIndeterminate(): Boolean = indeterminate
}

open class EmptyProgressIndicator : ProgressIndicatorBase()

open class ProgressManager {
  private val current = ThreadLocal<ProgressIndicator?>()

  fun getProgressIndicator(): ProgressIndicator? = current.get()

  /** Runs the process on this thread, with the indicator as this thread's current one. */
  fun <T> runProcess(computable: () -> T, indicator: ProgressIndicator?): T {
    val previous = current.get()
    current.set(indicator)
    try {
      indicator?.start()
      return computable()
    }
    finally {
      indicator?.stop()
      current.set(previous)
    }
  }

  fun runProcess(process: Runnable, indicator: ProgressIndicator?) = runProcess({ process.run() }, indicator)

  companion object {
    private val instance = ProgressManager()

    @JvmStatic
    fun getInstance(): ProgressManager = instance

    @JvmStatic
    fun checkCanceled() {
      instance.getProgressIndicator()?.checkCanceled()
    }
  }
}
