/*
 * Deletes a document through the session API; the toast and back navigation run only after the
 * removal call returns.
 */
package com.drataro.app.ui.screens

import android.content.Context
import androidx.navigation.NavController
import com.drataro.app.data.Session
import com.drataro.app.ui.toast

internal suspend fun deleteDocument(id: Int, ctx: Context, nav: NavController) {
  Session.api.removeDocument(id); ctx.toast("已删除"); nav.popBackStack()
}
