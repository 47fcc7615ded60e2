/*
 * Pairs an id with a name; isRoot and qrCode are optional and default to null.
 */
package com.drataro.app.data

data class Named(val id: Int, val name: String, val isRoot: Boolean? = null, val qrCode: QrRef? = null)
