/*
 * The contract the queue processor works through: it sends with the current retry timestamp, then
 * rolls back and replays with a virtual flag.
 */
package com.jetbrains.rdclient.requests

import com.jetbrains.rd.ide.requests.PatchEngineRetryTimestampWithGeneration

/**
 * A request applied speculatively on the client while the backend has not answered it yet.
 */
interface SpeculativeRequest<TContext> {
  val uniqueId: Long

  fun send(globalRetryTimestamp: PatchEngineRetryTimestampWithGeneration)

  fun rollback(virtually: Boolean, context: TContext)

  fun replay(virtually: Boolean, context: TContext)
}
