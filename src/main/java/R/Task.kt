package R

/** A named unit of work that is run by the runner of its owner. */
abstract class Task(val name: String, val daemon: Boolean) {
  /** Backreference to the owner of this task; gives access to its runner. */
  var connection: DownloadUtils? = null

  /** Next execution time in nanoseconds, or [NO_EVENTS]. */
  var nextExecuteNanos = NO_EVENTS

  /**
   * Runs this once and returns the time to reschedule it for the next run, or [NO_EVENTS] to not
   * reschedule.
   */
  abstract fun runOnce(): Long

  /**
   * Final, so every subclass prints as its name alone, whatever else it holds.
   */
  final override fun toString() = name

  companion object {
    /** Returned by [runOnce] to not reschedule. */
    const val NO_EVENTS = -1L
  }
}
