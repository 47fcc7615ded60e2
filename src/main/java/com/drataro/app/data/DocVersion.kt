/*
 * Holds one document version; every field except id and version is optional.
 */
package com.drataro.app.data

data class DocVersion(
    val id: Int,
    val version: Int,
    val note: String? = null,
    val createdAt: String? = null,
    val createdBy: UserBrief? = null,
    val files: List<Media>? = null,
    val steps: List<DocStep>? = null,
)
