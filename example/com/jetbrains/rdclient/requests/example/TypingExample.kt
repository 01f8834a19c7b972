/*
 * Drives the speculative queue through one typing session. Each keystroke edits a shared buffer at
 * once and is then queued and sent. Scripted backend messages are fed to the processor and
 * processed right away: a confirmed answer, a conflicting backend insert that rolls back and
 * replays the pending keystrokes, a retry that resends them, and a cancel.
 */
package com.jetbrains.rdclient.requests.example

import com.jetbrains.rd.ide.requests.PatchEngineRetryTimestampWithGeneration
import com.jetbrains.rd.ide.requests.SpeculativelyEqualsResult
import com.jetbrains.rdclient.requests.*
import java.awt.EventQueue

/** The one text buffer that the example's requests, typed speculatively, and the backend's answers edit. */
private val buffer = StringBuilder()

open class TypeChar(override val id: Long, val offset: Int, val char: Char) : FrontendAsyncRequest {
  /** The buffer as this request left it, which the backend's answer is compared with. */
  var result = ""

  override fun undo(context: FrontendRebaseSession) {
    // Assumes the character that redo typed still sits at offset, so undos must run newest first,
    // as the rebase runs them.
    buffer.deleteCharAt(offset)
  }

  override fun redo(context: FrontendRebaseSession) {
    buffer.insert(offset, char)
    // Records the whole buffer after the insert, so a replay after a rebase overwrites the earlier
    // value that Typed.compare checks.
    result = buffer.toString()
  }

  override fun toString() = "type '$char' at $offset"
}

/** Shown at once: a virtual undo or redo leaves the buffer as it is. */
class TypeCharShownAtOnce(id: Long, offset: Int, char: Char) : TypeChar(id, offset, char), FrontendAsyncRequestWithImmediateResult {
  override fun undo(context: FrontendRebaseSession, virtually: Boolean) {
    // In an Equivalent answer the typed character stays on screen; in a rebase the flag is false
    // and the buffer really changes.
    if (!virtually) undo(context)
  }

  override fun redo(context: FrontendRebaseSession, virtually: Boolean) {
    if (!virtually) redo(context)
  }
}

/** The backend typed [char] at [offset]; pending requests at or after it conflict. */
class BackendInsert(val offset: Int, val char: Char) : BackendOriginatedChange<FrontendRebaseSession, SpeculativeRequestWrapper>() {
  /**
   * Casts without a check, so every queued request here must be a TypeChar.
   */
  override fun conflictsWith(request: SpeculativeRequestWrapper) = (request.request as TypeChar).offset >= offset

  override fun apply(context: FrontendRebaseSession) {
    buffer.insert(offset, char)
  }
}

/** The backend's buffer after it ran the request. */
class Typed(requestId: Long, val backendText: String) : BackendResponse.Success<FrontendRebaseSession, SpeculativeRequestWrapper>(requestId) {
  override fun compare(request: SpeculativeRequestWrapper, context: FrontendRebaseSession) =
    if ((request.request as TypeChar).result == backendText) SpeculativelyEqualsResult.Equals else SpeculativelyEqualsResult.Different

  override fun apply(rejected: Boolean, request: SpeculativeRequestWrapper, context: FrontendRebaseSession) {
    // Replaces the whole buffer with the backend's text, whatever rejected is.
    buffer.setLength(0)
    buffer.append(backendText)
  }

  override fun complete(request: SpeculativeRequestWrapper, context: FrontendRebaseSession) = println("  confirmed ${request.request}")
}

fun main() {
  val session = FrontendRebaseSession()
  val processor = SpeculativeQueueProcessor<FrontendRebaseSession, SpeculativeRequestWrapper>()
  FrontendAsyncRequestExecutorHelper.rebaseListener = object : FrontendAsyncRequestExecutorHelper.RebaseListener {
    override fun undo(request: FrontendAsyncRequest) = println("  listener: undo $request")
    override fun redo() = println("  listener: redo")
  }
  fun step(title: String, action: () -> Unit) {
    println(title)
    action()
    println("  buffer: \"$buffer\", pending: ${processor.getPendingRequests()}, isEmpty: ${processor.isEmpty()}, applied: ${processor.appliedResponsesCount()}")
  }
  fun type(request: TypeChar) {
    // Applies the keystroke before submitting it, so the buffer already shows it when it is sent.
    request.redo(session)
    processor.submitRequest(SpeculativeRequestWrapper(request.id, request, processor.appliedResponsesCount()) { println("  send $request with $it") })
  }
  fun answer(response: ChangeFromBackend<FrontendRebaseSession, SpeculativeRequestWrapper>) {
    processor.onBackendResponse(response)
    processor.process(session)
  }

  step("1. Type 'a', 'b' (shown at once) and 'c'") { type(TypeChar(1, 0, 'a')); type(TypeCharShownAtOnce(2, 1, 'b')); type(TypeChar(3, 2, 'c')) }
  step("2. The backend answers 'a' with \"a\": Equals, confirmed on the fast path") { answer(Typed(1, "a")) }
  // Pending 'b' at 1 and 'c' at 2 both conflict: undoing 'c' then 'b' leaves "a", the insert makes
  // "aX", and replaying 'b' then 'c' gives "abcX".
  step("3. The backend types 'X' at 1, which conflicts: rebase") { answer(BackendInsert(1, 'X')) }
  step("4. The backend asks for a retry: pending requests are resent") { answer(BackendResponse.RetryRequired(PatchEngineRetryTimestampWithGeneration(1, 0))) }
  step("5. Cancel all pending on the event dispatch thread") { EventQueue.invokeAndWait { processor.cancelAndRemoveAllPending() } }
  // Offset buffer.length appends 'd' after whatever the cancel left.
  step("6. Type 'd': sent with the next generation") { type(TypeChar(4, buffer.length, 'd')) }
}
