/*
 * Holds one version of a bill of materials, linked to it by bomId. When not supplied, items start
 * empty and totalCost starts at 0.0.
 */
package com.drataro.app.data

data class BomVersion(
    val id: Int,
    val bomId: Int,
    val version: String,
    val status: String,
    val statusLabel: String? = null,
    val source: String? = null,
    val note: String? = null,
    val createdBy: UserBrief? = null,
    val frozenBy: UserBrief? = null,
    val frozenAt: String? = null,
    val createdAt: String? = null,
    val basedOn: BomVersionBrief? = null,
    val bom: BomRef? = null,
    val items: List<BomItem> = emptyList(),
    val totalCost: Double? = 0.0
)
