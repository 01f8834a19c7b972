/*
 * A timestamp paired with a generation and compared generation first, so any timestamp of an older
 * generation sorts lower.
 */
package com.jetbrains.rd.ide.requests

/**
 * The backend's retry timestamp and the client's generation, ordered by generation, then by timestamp.
 */
data class PatchEngineRetryTimestampWithGeneration(val timestamp: Long, val generation: Long) : Comparable<PatchEngineRetryTimestampWithGeneration> {
  override fun compareTo(other: PatchEngineRetryTimestampWithGeneration): Int {
    // For example, (9, 0) is less than (0, 1) because generation 0 < 1.
    return compareValuesBy(this, other, { it.generation }, { it.timestamp })
  }

  fun incrementGeneration(): PatchEngineRetryTimestampWithGeneration {
    // Returns a new value and keeps the timestamp; the receiver is not changed.
    return copy(generation = generation + 1)
  }
}
