/*
 * One permission entry, whose key is what PermConfig grants lists under each role.
 */
package com.drataro.app.data

data class PermItem(val key: String = "", val name: String = "", val group: String = "")
