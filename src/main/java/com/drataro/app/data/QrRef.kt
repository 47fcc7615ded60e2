/*
 * Pairs a required code string with an optional id that defaults to null.
 */
package com.drataro.app.data

data class QrRef(
    val id: Int? = null,
    val code: String,
)
