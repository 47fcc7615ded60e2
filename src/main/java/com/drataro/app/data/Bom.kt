/*
 * Names one entry with an optional subproject and its version briefs, which are empty by default.
 */
package com.drataro.app.data

data class Bom(val id: Int, val name: String, val subProject: Named? = null, val versions: List<BomVersionBrief> = emptyList())
