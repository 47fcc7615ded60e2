package com.drataro.app.data

/** 用户简表 */
data class UserBrief(val id: Int, val name: String, val username: String? = null)
