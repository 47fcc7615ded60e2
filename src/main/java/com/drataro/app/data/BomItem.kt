/*
 * Holds one bill-of-materials line. Only partNo and name must be given, and every other field has
 * a default, including level 1 and qty 1.0.
 */
package com.drataro.app.data

data class BomItem(
    val id: Int? = null,
    val level: Int? = 1,
    val partNo: String,
    val name: String,
    val spec: String? = null,
    val qty: Double? = 1.0,
    val unit: String? = null,
    val unitPrice: Double? = null,
    val supplier: String? = null,
    val refDes: String? = null,               // 位号
    val sample: Named? = null                  // 关联样品
)
