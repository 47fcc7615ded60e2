/*
 * Holds one project record; every field except id and name has a default, so a Project can be
 * built from those two values alone.
 */
package com.drataro.app.data

/**
 * children holds further Project values, so one project can carry a whole nested tree, and status
 * is "ACTIVE" unless given.
 */
data class Project(
    val id: Int,
    val name: String,
    val code: String? = null,
    val description: String? = null,
    val status: String = "ACTIVE",
    val parentId: Int? = null,
    val stage: Dict? = null,
    val stageId: Int? = null,
    val owner: UserBrief? = null,
    val budget: Double? = null,
    val children: List<Project>? = null,
    val members: List<Member>? = null,
    val root: Sample? = null,
    val progress: Progress? = null,
    val createdAt: String? = null,
    val submitted: List<String>? = null,
)
