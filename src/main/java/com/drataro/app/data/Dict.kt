/*
 * Lookup entry with an id and a name; every other field is nullable and has a default.
 */
package com.drataro.app.data

data class Dict(
    val id: Int,
    val name: String,
    val sort: Int? = 0,
    val active: Boolean? = true,
    val color: String? = null,
    val isTerminal: Boolean? = false,
    val isScrap: Boolean? = false,
    val contact: String? = null,
    val phone: String? = null,
)
