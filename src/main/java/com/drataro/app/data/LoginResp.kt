package com.drataro.app.data

/** 登录 */
data class LoginResp(val token: String, val user: UserInfo)
