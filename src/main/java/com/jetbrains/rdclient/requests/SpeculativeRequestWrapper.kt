/*
 * Adapts a FrontendAsyncRequest to the processor's request contract, using FrontendRebaseSession
 * as the context. Undo and redo go to the wrapped request, which gets the virtual flag only if it
 * is a FrontendAsyncRequestWithImmediateResult. Physical rollbacks and replays also notify the
 * optional rebase listener, and sending goes to the supplied delegate.
 */
package com.jetbrains.rdclient.requests

import com.jetbrains.rd.ide.requests.PatchEngineRetryTimestampWithGeneration

class SpeculativeRequestWrapper(override val uniqueId: Long,
                                val request: FrontendAsyncRequest,
                                var backendChangeMarker: Long,
                                val sendDelegate: (PatchEngineRetryTimestampWithGeneration) -> Unit) : SpeculativeRequest<FrontendRebaseSession> {
  init {
    // The processor matches Success responses by uniqueId, so it must equal the wrapped request's
    // id.
    assert(uniqueId == request.id) { "Expected id: $uniqueId, got ${request.id}"}
  }

  override fun rollback(virtually: Boolean, context: FrontendRebaseSession) {
    if (!virtually) {
      // Only physical undo reaches the listener; virtual passes from the fast path are not
      // reported.
      FrontendAsyncRequestExecutorHelper.rebaseListener?.undo(request)
    }
    if (request is FrontendAsyncRequestWithImmediateResult) {
      request.undo(context, virtually)
    }
    else {
      request.undo(context)
    }
  }

  override fun replay(virtually: Boolean, context: FrontendRebaseSession) {
    if (!virtually) {
      // Physical redo notifies the listener without passing the request.
      FrontendAsyncRequestExecutorHelper.rebaseListener?.redo()
    }
    if (request is FrontendAsyncRequestWithImmediateResult) {
      request.redo(context, virtually)
    }
    else {
      request.redo(context)
    }
  }

  override fun send(globalRetryTimestamp: PatchEngineRetryTimestampWithGeneration) {
    sendDelegate.invoke(globalRetryTimestamp)
  }

  override fun toString(): String {
    return "${this::class.simpleName}#$uniqueId(request=$request, backendChangeMarker=$backendChangeMarker)"
  }
}
