/*
 * Holds five nullable counts that default to zero when the constructor omits them.
 */
package com.drataro.app.data

data class Count(
    val children: Int? = 0,
    val scans: Int? = 0,
    val documents: Int? = 0,
    val items: Int? = 0,
    val versions: Int? = 0,
)
