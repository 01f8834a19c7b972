/*
 * Client requests that the processor rolls back and replays, plus a variant that is told when a
 * step is only virtual. A global listener hears only the physical undo and redo steps.
 */
package com.jetbrains.rdclient.requests

/**
 * A client request that SpeculativeRequestWrapper undoes and redoes while the processor rebases.
 */
interface FrontendAsyncRequest {
  val id: Long

  fun undo(context: FrontendRebaseSession)

  fun redo(context: FrontendRebaseSession)
}

/**
 * A request whose result is shown at once; it is told whether an undo or redo is only virtual.
 */
interface FrontendAsyncRequestWithImmediateResult : FrontendAsyncRequest {
  fun undo(context: FrontendRebaseSession, virtually: Boolean)

  fun redo(context: FrontendRebaseSession, virtually: Boolean)
}

/**
 * The context in which requests are rolled back and replayed.
 */
class FrontendRebaseSession

object FrontendAsyncRequestExecutorHelper {
  /**
   * Hears each physical undo and redo of a rebase; null until the caller sets it.
   */
  var rebaseListener: RebaseListener? = null

  interface RebaseListener {
    fun undo(request: FrontendAsyncRequest)

    /**
     * Takes no request, unlike undo; the tests see it called before each physical redo.
     */
    fun redo()
  }
}
