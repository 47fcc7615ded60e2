/*
 * Generic holder of a total and a list, which default to zero and empty.
 */
package com.drataro.app.data

data class Paged<T>(val total: Int = 0, val list: List<T> = emptyList())
