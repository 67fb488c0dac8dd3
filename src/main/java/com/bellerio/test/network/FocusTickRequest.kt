/*
 * Single-field payload holding an elapsed time in whole seconds, with no default.
 */
package com.bellerio.test.network

data class FocusTickRequest(val elapsedSeconds: Int)
