/*
 * Keeps local requests applied speculatively ahead of the backend and reconciles them with backend
 * changes and responses in batches. Callers submit requests, which are queued and sent at once
 * with the current retry timestamp, and they queue backend messages. They then call process, which
 * first tries a fast path that applies messages in arrival order without physically undoing local
 * requests. If that fails, process rebases: it rolls back every pending request newest-first,
 * applies the remaining messages, then replays the requests oldest-first. Pending requests stay in
 * submission order, and each Success response must acknowledge the head of that queue.
 */
package com.jetbrains.rdclient.requests

import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.ide.requests.PatchEngineRetryTimestampWithGeneration
import com.jetbrains.rd.ide.requests.SpeculativelyEqualsResult
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentLinkedDeque

class SpeculativeQueueProcessor<TContext, TReq : SpeculativeRequest<TContext>> {
  /**
   * Starts at Long.MIN_VALUE so that any first request id passes the strictly-increasing check in
   * submitRequest.
   */
  private var lastSubmittedRequestId = Long.MIN_VALUE

  /**
   * Sent with every request. Only a RetryRequired response raises it, and only
   * cancelAndRemoveAllPending bumps its generation.
   */
  private var globalRetryTimestamp = PatchEngineRetryTimestampWithGeneration(0, 0)
  /**
   * how many backend changes and completed requests were applied by this processor.
   */
  private var backendChangesCounter: Long = 0

  /**
   * Oldest request at the head; completeRequest polls the head, so only the first request can ever
   * be completed.
   */
  private val pendingRequestsQueue = ConcurrentLinkedDeque<TReq>()

  /**
   * Drained by process: each handled message is removed, and the queue must be empty when process
   * finishes.
   */
  private val pendingResponses = ArrayDeque<ChangeFromBackend<TContext, TReq>>()

  /**
   * Set only while process runs, so the asserts in submitRequest and onBackendResponse catch calls
   * made from callbacks inside it.
   */
  private var processing = false

  fun submitRequest(request: TReq) {
    assert(!processing) { "Submitting requests: $request during processing is prohibited" }
    assert(lastSubmittedRequestId < request.uniqueId) { "request.uniqueId: ${request.uniqueId} must be more then previous id: $lastSubmittedRequestId" }
    lastSubmittedRequestId = request.uniqueId
    // Enqueued before send, so the request is already pending when its send delegate runs.
    pendingRequestsQueue += request

    request.send(globalRetryTimestamp)
  }

  fun onBackendResponse(response: ChangeFromBackend<TContext, TReq>) {
    assert(!processing) { "Submitting responses: $response during processing is prohibited" }

    pendingResponses += response
  }

  fun process(context: TContext) {
    if (pendingResponses.isEmpty()) return
    // Snapshot taken because the fast path and rebase remove entries; executed() is called on
    // every message of this batch, and only if none of the steps threw.
    val responsesCopy = pendingResponses.toList()

    val oldTimestamp = globalRetryTimestamp

    processing = true

    try {
      when (tryProcessWithoutPhysicalRebase(context)) {
        FastPathResult.Processed -> {
        }
        FastPathResult.JustRetry -> {
          // JustRetry is only returned after a RetryRequired raised the timestamp, so it must now
          // exceed the snapshot.
          assert(oldTimestamp < globalRetryTimestamp) { "Old timestamp: $oldTimestamp < globalRetryTimestamp: $globalRetryTimestamp" }
          // Only the timestamp changed and no local state was undone, so every still-pending
          // request is just resent.
          resendPendingRequests()
        }
        FastPathResult.Rebase -> {
          // The old timestamp lets rebase tell whether any RetryRequired in this batch, from the
          // fast path or the rebase itself, moved it, which decides whether replayed requests are
          // resent.
          rebase(context, oldTimestamp)
        }
      }
      assert(pendingResponses.isEmpty()) { "All pending responses must be processed" }

      responsesCopy.forEach { it.executed() }
    }
    finally {
      // Reset even on failure; a failed batch still leaves any unhandled messages queued.
      processing = false
    }
  }

  /**
   * Drops everything without rolling back local state. The generation bump makes later sends carry
   * a timestamp distinct from the dropped requests.
   */
  fun cancelAndRemoveAllPending() {
    ThreadingAssertions.assertEventDispatchThread()
    ThreadingAssertions.assertWriteIntentReadAccess()
    pendingResponses.clear()
    pendingRequestsQueue.clear()
    globalRetryTimestamp = globalRetryTimestamp.incrementGeneration()
  }

  fun getPendingRequests(): List<TReq> {
    return pendingRequestsQueue.toList()
  }

  fun getPendingResponses(): List<ChangeFromBackend<TContext, TReq>> {
    return pendingResponses.toList()
  }

  /**
   * Counts requests only; queued backend messages are ignored.
   */
  fun isEmpty(): Boolean {
    return pendingRequestsQueue.isEmpty()
  }


  /**
   * Physical (not virtual) rollback and replay; in the replay step each request is resent only if
   * the timestamp differs from the one held before this batch.
   */
  private fun rebase(context: TContext, oldTimestamp: PatchEngineRetryTimestampWithGeneration) {
    rollbackAllPendingRequests(false, context)

    applyAllPendingResponses(context)

    rollForwardAllPendingRequests(false, context, oldTimestamp != globalRetryTimestamp)
  }

  /**
   * Handles messages in order and stops at the first one that needs a rebase, leaving it and the
   * later ones queued. Example: [Success Equals, RetryRequired, conflicting change] removes the
   * first two and raises the timestamp, then returns Rebase. The rebase applies the change and,
   * seeing the timestamp moved, resends the replayed requests.
   */
  private fun tryProcessWithoutPhysicalRebase(context: TContext): FastPathResult {
    // Rollback not required (but rollforward may required if some request responded with RetryRequired
    // Here we expect:
    // - changes from backend:          [------------]
    // - pending local requests:        [----------------------]
    val pending = pendingResponses.iterator()
    var fastPathResult = FastPathResult.Processed
    while (pending.hasNext()) {
      val response = pending.next()

      when (response) {
        is BackendOriginatedChange -> {
          // Expected
          //
          // - non-conflicing changes from backend:   [------------]
          // - pending local requests:        [----------------------]
          //
          // - conflicing changes from backend:   [------------]
          // - pending local requests:        [----------------------]
          //
          // - non-conflicing changes from backend:   [--------]       [--------]
          // - pending local requests:        [----------------------]

          if (pendingRequestsQueue.any { response.conflictsWith(it) }) {
            // A backend change that overlaps any pending request cannot be slipped underneath it,
            // so the whole remainder goes to rebase.
            return FastPathResult.Rebase
          }

          pending.remove()
          response.apply(context)
          ++backendChangesCounter
          // Still something we can process in fast path
          continue
        }
        is BackendResponse.RetryRequired -> {
          // - no rebase is needed here, just global re-try

          pending.remove()
          assert(globalRetryTimestamp < response.newGlobalRetryTimestamp) { "Global retry timestamp must be less than new global retry timestamp" }
          // Only the timestamp changes here; the requests are resent once, after the loop ends.
          globalRetryTimestamp = response.newGlobalRetryTimestamp
          fastPathResult = FastPathResult.JustRetry

          // Still something we can process in fast path
          continue;
        }
        is BackendResponse.Success -> {
          // Should be responses for the first request from the queue
          val req = pendingRequestsQueue.peek()
          assert(response.requestId == req.uniqueId) { "Unexpected response $response for $req" }

          when (response.compare(req, context)) {
            // The backend produced the same result as the local speculation, so the request is
            // completed with no state change.
            SpeculativelyEqualsResult.Equals -> {
              // Expected
              pending.remove()
              completeRequest(response, req, context)

              // Still something we can process in fast path
              continue
            }
            // The result is acceptable but the local state must take the backend's version:
            // pending requests are undone virtually, the response is applied with rejected = true,
            // then they are redone virtually.
            SpeculativelyEqualsResult.Equivalent -> {
              pending.remove()

              rollbackAllPendingRequests(true, context)

              response.apply(true, req, context)
              completeRequest(response, req, context)

              rollForwardAllPendingRequests(true, context, false)

              // Still something we can process in fast path
              continue
            }
            SpeculativelyEqualsResult.Different -> {
              // The response stays queued; rebase will apply it with rejected = false after a
              // physical rollback.
              return FastPathResult.Rebase
            }
          }
        }
      }
    }

    return fastPathResult
  }

  private fun rollbackAllPendingRequests(virtually: Boolean, context: TContext) {
    // Newest first, so each undo sees the state its own request produced.
    val pendingRollback = pendingRequestsQueue.descendingIterator()
    while (pendingRollback.hasNext()) {
      pendingRollback.next().rollback(virtually, context)
    }
  }

  private fun applyAllPendingResponses(context: TContext) {
    val pendingApply = pendingResponses.iterator()
    while (pendingApply.hasNext()) {
      val response = pendingApply.next()

      when (response) {
        is BackendOriginatedChange -> {
          response.apply(context)
          ++backendChangesCounter
        }
        is BackendResponse.RetryRequired -> {
          assert(globalRetryTimestamp < response.newGlobalRetryTimestamp) { "Global retry timestamp must be less than new global retry timestamp" }
          globalRetryTimestamp = response.newGlobalRetryTimestamp
        }
        is BackendResponse.Success -> {
          val pendingRequest = pendingRequestsQueue.peek()
          // By rebase time every earlier request has been completed or is still first, so a
          // mismatch is a protocol error.
          if (pendingRequest.uniqueId == response.requestId) {
            response.apply(rejected = false, pendingRequest, context)
            completeRequest(response, pendingRequest, context)
          }
          else {
            error("Unexpected response: $response. Current first pending request is $pendingRequest")
          }
        }
      }

      // Removed only after handling, so a message that throws stays queued.
      pendingApply.remove()
    }
  }


  private fun completeRequest(response: BackendResponse.Success<TContext, TReq>, request: TReq, context: TContext) {
    val firstRequest = pendingRequestsQueue.poll() // poll = removeFirst
    assert(firstRequest === request) {
      "Expected request to be removed: $request, but actual: $firstRequest"
    }
    response.complete(request, context)
    // Completed requests are counted together with applied backend changes.
    ++backendChangesCounter
  }

  private fun rollForwardAllPendingRequests(virtually: Boolean, context: TContext, timestampChanged: Boolean) {
    val pendingReplay = pendingRequestsQueue.iterator()
    while (pendingReplay.hasNext()) {
      val req = pendingReplay.next()
      req.replay(virtually, context)
      // Virtual replays never resend; physical ones resend only when the retry timestamp moved
      // during this batch.
      if (!virtually && timestampChanged) {
        req.send(globalRetryTimestamp)
      }
    }
  }

  private fun resendPendingRequests() {
    pendingRequestsQueue.forEach {
      it.send(globalRetryTimestamp)
    }
  }

  fun appliedResponsesCount(): Long {
    return backendChangesCounter
  }

  /**
   * Processed: nothing to resend. JustRetry: a RetryRequired raised the timestamp. Rebase: a full
   * rollback and replay is needed.
   */
  private enum class FastPathResult {
    Processed,
    JustRetry,
    Rebase
  }
}
