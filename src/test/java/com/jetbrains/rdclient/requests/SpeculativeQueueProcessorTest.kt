/*
 * Checks the queue processor through its public calls only. Every send, undo, redo, apply,
 * complete and executed call is recorded as a string in one log, and that sequence is compared
 * with the expected one. The fake requests and backend changes have a fixed outcome (conflict,
 * compare result) set by a constructor argument. A global rebase listener is installed so that
 * physical undo and redo steps appear in the log too.
 */
package com.jetbrains.rdclient.requests

import com.jetbrains.rd.ide.requests.PatchEngineRetryTimestampWithGeneration
import com.jetbrains.rd.ide.requests.SpeculativelyEqualsResult
import com.jetbrains.rd.ide.requests.SpeculativelyEqualsResult.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.awt.EventQueue

class SpeculativeQueueProcessorTest {
  /**
   * Shared by all fakes and the listener, so its order is the order in which the processor made
   * the calls.
   */
  private val log = mutableListOf<String>()
  private val session = FrontendRebaseSession()
  private val processor = SpeculativeQueueProcessor<FrontendRebaseSession, SpeculativeRequestWrapper>()

  init {
    FrontendAsyncRequestExecutorHelper.rebaseListener = object : FrontendAsyncRequestExecutorHelper.RebaseListener {
      override fun undo(request: FrontendAsyncRequest) { log += "listener undo ${request.id}" }
      override fun redo() { log += "listener redo" }
    }
  }

  private open inner class Req(override val id: Long) : FrontendAsyncRequest {
    override fun undo(context: FrontendRebaseSession) { log += "undo $id" }
    override fun redo(context: FrontendRebaseSession) { log += "redo $id" }
  }

  private inner class ImmediateReq(id: Long) : Req(id), FrontendAsyncRequestWithImmediateResult {
    /**
     * Only the two-argument forms are overridden, so the log shows which form the processor chose:
     * a Req logs "undo 1", an ImmediateReq logs the flag.
     */
    override fun undo(context: FrontendRebaseSession, virtually: Boolean) { log += "undo $id virtually=$virtually" }
    override fun redo(context: FrontendRebaseSession, virtually: Boolean) { log += "redo $id virtually=$virtually" }
  }

  private inner class Change(val conflicts: Boolean, val onApply: () -> Unit = {}) : BackendOriginatedChange<FrontendRebaseSession, SpeculativeRequestWrapper>() {
    override fun conflictsWith(request: SpeculativeRequestWrapper) = conflicts
    override fun apply(context: FrontendRebaseSession) { onApply(); log += "apply change" }
    override fun executed() { log += "executed change" }
  }

  private inner class Ok(id: Long, val result: SpeculativelyEqualsResult, val onComplete: () -> Unit = {}) : BackendResponse.Success<FrontendRebaseSession, SpeculativeRequestWrapper>(id) {
    override fun compare(request: SpeculativeRequestWrapper, context: FrontendRebaseSession) = result
    override fun apply(rejected: Boolean, request: SpeculativeRequestWrapper, context: FrontendRebaseSession) { log += "apply $requestId rejected=$rejected" }
    override fun complete(request: SpeculativeRequestWrapper, context: FrontendRebaseSession) { onComplete(); log += "complete $requestId" }
    override fun executed() { log += "executed $requestId" }
  }

  /**
   * Each send line reads id, then timestamp/generation; "send 1 5/0" is timestamp 5, generation 0.
   */
  private fun submit(vararg requests: Req) = requests.forEach { request ->
    processor.submitRequest(SpeculativeRequestWrapper(request.id, request, 0) { log += "send ${request.id} ${it.timestamp}/${it.generation}" })
  }

  /**
   * Queues the responses first and clears the log afterwards, so the result holds only what
   * process() did. The result is the live log, not a copy, so compare it before the next call.
   */
  private fun process(vararg responses: ChangeFromBackend<FrontendRebaseSession, SpeculativeRequestWrapper>): List<String> {
    responses.forEach(processor::onBackendResponse)
    log.clear()
    processor.process(session)
    return log
  }

  @Test
  fun `submitRequest sends at once with the current timestamp and keeps the order`() {
    submit(Req(1), Req(2))
    assertEquals(listOf("send 1 0/0", "send 2 0/0"), log)
    assertEquals(listOf(1L, 2L), processor.getPendingRequests().map { it.uniqueId })
    // A second request with id 2 is refused while the first is still pending.
    assertThrows(AssertionError::class.java) { submit(Req(2)) }
  }

  @Test
  fun `fast path applies changes, completes the head and runs executed once all are applied`() {
    submit(Req(1))
    // Nothing conflicts or differs, so nothing is undone; executed runs for both, in queue order,
    // only after every apply and complete.
    assertEquals(listOf("apply change", "complete 1", "executed change", "executed 1"), process(Change(false), Ok(1, Equals)))
    assertEquals(2, processor.appliedResponsesCount())
    assertTrue(processor.isEmpty())
  }

  @Test
  fun `Equivalent undoes and redoes virtually around apply and complete, without listener or resend`() {
    submit(Req(1), ImmediateReq(2))
    // Request 2 is undone and redone virtually. Request 1 has no virtual form, so it is undone for
    // real and is not redone once completed. There are no listener lines and no send.
    assertEquals(listOf("undo 2 virtually=true", "undo 1", "apply 1 rejected=true", "complete 1", "redo 2 virtually=true", "executed 1"),
                 process(Ok(1, Equivalent)))
  }

  @Test
  fun `RetryRequired resends every pending request with the new timestamp`() {
    submit(Req(1), Req(2))
    assertEquals(listOf("send 1 5/0", "send 2 5/0"), process(BackendResponse.RetryRequired(PatchEngineRetryTimestampWithGeneration(5, 0))))
  }

  @Test
  fun `rebase undoes newest first, applies, replays oldest first and resends only after a retry`() {
    submit(Req(1), ImmediateReq(2))
    // Newest first, each undo preceded by a listener call.
    val rollback = listOf("listener undo 2", "undo 2 virtually=false", "listener undo 1", "undo 1")
    assertEquals(rollback + listOf("apply change", "listener redo", "redo 1", "listener redo", "redo 2 virtually=false", "executed change"),
                 process(Change(true)))
    // The retry is queued before the Different answer, yet request 2 is sent with timestamp 1 only
    // after the replay. RetryRequired logs no executed because it keeps the empty default.
    assertEquals(rollback + listOf("apply 1 rejected=false", "complete 1", "listener redo", "redo 2 virtually=false", "send 2 1/0", "executed 1"),
                 process(BackendResponse.RetryRequired(PatchEngineRetryTimestampWithGeneration(1, 0)), Ok(1, Different)))
  }

  @Test
  fun `cancelAndRemoveAllPending on the event dispatch thread empties the queues and starts the next generation`() {
    submit(Req(1))
    processor.onBackendResponse(Change(false))
    // The stub check throws because the test thread is not the event dispatch thread.
    assertThrows(IllegalStateException::class.java) { processor.cancelAndRemoveAllPending() }
    EventQueue.invokeAndWait { processor.cancelAndRemoveAllPending() }
    assertTrue(processor.isEmpty() && processor.getPendingResponses().isEmpty())
    log.clear()
    submit(Req(2))
    // The generation went from 0 to 1 and the timestamp stayed 0, so a retry (9, 0) compares lower
    // and is refused.
    assertEquals(listOf("send 2 0/1"), log)
    // A later timestamp of the old generation is still older.
    assertThrows(AssertionError::class.java) { process(BackendResponse.RetryRequired(PatchEngineRetryTimestampWithGeneration(9, 0))) }
  }

  @Test
  fun `wrapper refuses a uniqueId other than the request's id`() {
    // How the virtually flag reaches the requests is asserted by the Equivalent and rebase tests.
    assertThrows(AssertionError::class.java) { SpeculativeRequestWrapper(2, Req(1), 0) {} }
  }

  @Test
  fun `submitting a request or a response during process fails`() {
    submit(Req(1))
    // The callbacks try to re-enter the processor during a run; each attempt is refused.
    assertThrows(AssertionError::class.java) { process(Ok(1, Equals) { submit(Req(2)) }) }
    assertThrows(AssertionError::class.java) { process(Change(false) { processor.onBackendResponse(Change(false)) }) }
  }

  @Test
  fun `a Success for another than the head request fails in rebase and on the fast path`() {
    submit(Req(1), Req(2))
    // Change(true) forces a rebase, in which Ok(2) does not match the head request 1.
    assertThrows(IllegalStateException::class.java) { process(Change(true), Ok(2, Equals)) }
    // With no new responses, the Ok(2) still queued after the failed run reaches the fast path and
    // fails there.
    assertThrows(AssertionError::class.java) { process() }
  }

  @Test
  fun `a failing apply runs executed for none, keeps the response queued and frees the processor`() {
    submit(Req(1))
    val failing = Change(true) { error("apply failed") }
    assertThrows(IllegalStateException::class.java) { process(Change(false), failing) }
    assertEquals(listOf("apply change"), log.filter { it.startsWith("apply") || it.startsWith("executed") })
    // Only the failed change stays queued; the applied one is gone, and executed ran for neither.
    assertEquals(listOf(failing), processor.getPendingResponses())
    // Submitting works again, so the failed run no longer blocks submissions the way a running one
    // does.
    submit(Req(2))
    assertEquals(2, processor.getPendingRequests().size)
  }
}
