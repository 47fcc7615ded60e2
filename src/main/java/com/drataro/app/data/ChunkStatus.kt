/*
 * Holds a received list and a total, defaulting to empty and zero.
 */
package com.drataro.app.data

data class ChunkStatus(val received: List<Int> = emptyList(), val total: Int = 0)
