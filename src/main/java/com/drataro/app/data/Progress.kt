/*
 * Counts default to 0 and costs to 0.0, while budget and budgetRate default to null.
 */
package com.drataro.app.data

data class Progress(
    val total: Int = 0,
    val arrived: Int = 0,
    val pending: Int = 0,
    val sampleCost: Double? = 0.0,
    val otherCost: Double? = 0.0,
    val totalCost: Double? = 0.0,
    val budget: Double? = null,
    val budgetRate: Double? = null,
)
