/*
 * Names a bill of materials by id, with optional project and subproject.
 */
package com.drataro.app.data

data class BomRef(
    val id: Int, val name: String,
    val project: Named? = null, val subProject: Named? = null
)
