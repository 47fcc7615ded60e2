/*
 * Carries the same grants map type as PermConfig, without its permissions or roles lists.
 */
package com.drataro.app.data

data class PermSave(val grants: Map<String, List<String>>)
