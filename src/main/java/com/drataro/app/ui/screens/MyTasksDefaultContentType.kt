package com.drataro.app.ui.screens

/**
 * Returns null for every item, so all items share one content type.
 */
object MyTasksDefaultContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
