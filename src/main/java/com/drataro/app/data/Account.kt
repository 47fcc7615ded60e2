package com.drataro.app.data

/** 账号（/users） */
data class Account(
    val id: Int,
    val username: String,
    val name: String,
    val phone: String? = null,
    val roles: List<String> = emptyList(),
    val active: Boolean = true,
)
