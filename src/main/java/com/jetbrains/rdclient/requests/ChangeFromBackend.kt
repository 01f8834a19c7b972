/*
 * Two kinds of backend input reach the processor. Changes the backend made itself are tested for
 * conflict with each pending request. Answers to requests are either a retry demand or a success
 * that is compared, applied and completed.
 */
package com.jetbrains.rdclient.requests

import com.jetbrains.rd.ide.requests.PatchEngineRetryTimestampWithGeneration
import com.jetbrains.rd.ide.requests.SpeculativelyEqualsResult

/**
 * What the backend sends to SpeculativeQueueProcessor.onBackendResponse(): a change of its own or an answer to a request.
 */
sealed interface ChangeFromBackend<TContext, TReq> {
  /**
   * Called once every response of a process() run was applied.
   */
  fun executed() {}
}

abstract class BackendOriginatedChange<TContext, TReq> : ChangeFromBackend<TContext, TReq> {
  abstract fun conflictsWith(request: TReq): Boolean

  abstract fun apply(context: TContext)
}

sealed class BackendResponse<TContext, TReq> : ChangeFromBackend<TContext, TReq> {
  /**
   * Makes the processor resend the pending requests with this timestamp.
   */
  class RetryRequired<TContext, TReq>(val newGlobalRetryTimestamp: PatchEngineRetryTimestampWithGeneration) : BackendResponse<TContext, TReq>()

  /**
   * The answer to the request with requestId, which must be the first pending one.
   */
  abstract class Success<TContext, TReq>(val requestId: Long) : BackendResponse<TContext, TReq>() {
    abstract fun compare(request: TReq, context: TContext): SpeculativelyEqualsResult

    /**
     * The tests expect rejected to be true for an Equivalent result and false for a Different one.
     */
    abstract fun apply(rejected: Boolean, request: TReq, context: TContext)

    abstract fun complete(request: TReq, context: TContext)
  }
}
