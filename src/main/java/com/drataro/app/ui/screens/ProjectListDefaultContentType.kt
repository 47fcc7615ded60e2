/*
 * Returns null as the content type for any item and ignores its argument.
 */
package com.drataro.app.ui.screens

object ProjectListDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
