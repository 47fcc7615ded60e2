package com.drataro.app.ui.screens

import com.drataro.app.data.Sample

/** One row of the sample tree. */
data class TreeLine(
    val sample: Sample,
    val depth: Int,
    val guides: List<Boolean>,
    val last: Boolean,
    val hasChildren: Boolean
)
