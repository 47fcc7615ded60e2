package com.drataro.app.data

import com.google.gson.JsonElement

/** 变更 diff: { field, before, after } */
data class FieldDiff(val field: String, val before: JsonElement? = null, val after: JsonElement? = null)
