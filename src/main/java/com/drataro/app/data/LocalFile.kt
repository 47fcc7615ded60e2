package com.drataro.app.data

/** 本地文件：名称、大小与 MIME 类型。 */
data class LocalFile(val name: String, val size: Long, val mime: String)
