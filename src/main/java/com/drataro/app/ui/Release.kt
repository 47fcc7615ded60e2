package com.drataro.app.ui

/** 版本发布信息。 */
data class Release(val versionCode: Int, val versionName: String, val note: String, val size: Long)
