package com.drataro.app.data

/** 用户信息（含角色列表） */
data class UserInfo(val id: Int, val username: String, val name: String, val roles: List<String> = emptyList())
