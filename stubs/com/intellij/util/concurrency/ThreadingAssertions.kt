// Stand-in for the IDE platform that hosts this library: only the checks the library calls.
package com.intellij.util.concurrency

import java.awt.EventQueue

object ThreadingAssertions {
  fun assertEventDispatchThread() {
    check(EventQueue.isDispatchThread()) { "Must be called on the event dispatch thread" }
  }

  fun assertWriteIntentReadAccess() {
    check(EventQueue.isDispatchThread()) { "Write-intent read access is held on the event dispatch thread only" }
  }
}
