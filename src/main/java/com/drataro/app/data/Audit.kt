/*
 * Describes one request on a typed target, with applicant, auditor, decision fields and an untyped
 * Gson JSON payload.
 */
package com.drataro.app.data

import com.google.gson.JsonElement

/**
 * Nullable fields default to null and both step counters default to zero when they are omitted.
 */
data class Audit(
    val id: Int,
    val targetType: String,
    val targetId: Int,
    val projectId: Int? = null,
    val title: String,
    val status: String,
    val targetLabel: String? = null,
    val applicant: UserBrief? = null,
    val auditor: UserBrief? = null,
    val comment: String? = null,
    val createdAt: String? = null,
    val decidedAt: String? = null,
    val payload: JsonElement? = null,
    val next: List<UserBrief>? = null,
    val stepNo: Int = 0,
    val stepCount: Int = 0,
)
