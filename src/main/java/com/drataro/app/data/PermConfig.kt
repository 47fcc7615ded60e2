package com.drataro.app.data

/** 权限配置 */
data class PermConfig(
    val permissions: List<PermItem> = emptyList(),
    val roles: List<String> = emptyList(),
    val grants: Map<String, List<String>> = emptyMap(),   // 角色名 → 权限 key 列表
)
