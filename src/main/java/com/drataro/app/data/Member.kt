package com.drataro.app.data

/** 项目成员 */
data class Member(val user: UserBrief)
