/*
 * Sends the scanned code, the trimmed name and the arrival flag to the session API to bind them to
 * the chosen project. It then shows a toast with the project's returned name and opens that
 * project's screen.
 */
package com.drataro.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.drataro.app.Routes
import com.drataro.app.data.Session
import com.drataro.app.popThenOpen
import com.drataro.app.ui.toast

/** 提交绑定 → 绑定成功后弹到项目页。 */
internal suspend fun bindRootBind(
    ctx: Context,
    nav: NavController,
    projectId: MutableState<Int?>,
    qr: MutableState<String>,
    name: MutableState<String>,
    arrived: MutableState<Boolean>,
) {
    // `projectId` must already be set, or `!!` throws. A blank or all-space name is sent as null.
    // The switch becomes "ARRIVED" when on and "PENDING" when off.
    val p = Session.api.bindRoot(
        projectId.value!!,
        mapOf(
            "qr" to qr.value,
            "name" to name.value.trim().ifBlank { null },
            "arrival" to if (arrived.value) "ARRIVED" else "PENDING",
        ),
    )
    toast(ctx, "已绑定为「${p.name}」的产品码")
    // The predicate matches a back-stack entry on route "project/{id}" whose id equals the
    // returned project's id.
    nav.popThenOpen(Routes.project(p.id)) {
        it.destination.route == "project/{id}" && it.arguments?.getInt("id") == p.id
    }
}
