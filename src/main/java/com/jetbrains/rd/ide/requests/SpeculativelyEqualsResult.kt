/*
 * Three grades of match between backend and speculative results.
 */
package com.jetbrains.rd.ide.requests

/**
 * How the backend's result compares with the one a request produced speculatively.
 */
enum class SpeculativelyEqualsResult {
  Equals,
  Equivalent,
  Different
}
