/*
 * Groups an upload id with a chunk size and a total.
 */
package com.drataro.app.data

data class ChunkInit(val uploadId: String, val chunkSize: Int, val total: Int)
