/*
 * Builds the more-options menu items for a dropdown, reading the current Session to label the
 * account and to decide which items appear. The first two rows only display information and are
 * disabled. Every active item first sets menuState to false and then navigates, launches work on
 * the given scope, or calls a helper. The password item opens nothing itself: it sets
 * pwdDialogState to true and leaves the dialog to whatever observes that flag.
 */
package com.drataro.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.drataro.app.BuildConfig
import com.drataro.app.Routes
import com.drataro.app.data.Session
import com.drataro.app.ui.MessageCenter
import com.drataro.app.ui.Privacy
import com.drataro.app.ui.ROLE_LABEL
import com.drataro.app.ui.UpdateCenter
import kotlinx.coroutines.launch
import androidx.navigation.NavController
import kotlinx.coroutines.CoroutineScope

/** 更多菜单：账号信息 / 版本 / 更新 / 提交项目 / 管理员后台 / 供应商名录 / 消息通知 / 修改密码 / 隐私协议 / 撤回同意 / 退出。 */
class HomeMenuContent(
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val nav: NavController,
    private val menuState: MutableState<Boolean>,
    private val pwdDialogState: MutableState<Boolean>,
) {
    /**
     * It is an extension on ColumnScope, so it must be called inside a column-scoped lambda, such
     * as a DropdownMenu's content.
     */
    @Composable
    fun ColumnScope.Content() {
        val u = Session.user
        // Each role code is mapped through ROLE_LABEL and falls back to the raw code when no label
        // exists. For example, roles [ADMIN, X] with only ADMIN labeled show ADMIN's label, then
        // 、, then X.
        DropdownMenuItem(
            text = {
                Text(
                    "${u?.name}（${u?.roles?.joinToString("、") { r -> ROLE_LABEL[r] ?: r }}）",
                    color = Color.Gray,
                )
            },
            onClick = {},
            enabled = false,
        )
        // This row only displays information, like the account row above: it is disabled and its
        // click does nothing.
        DropdownMenuItem(
            text = { Text("版本 ${BuildConfig.VERSION_NAME}", color = Color.Gray) },
            onClick = {},
            enabled = false,
        )
        // Closing the menu first means it is already hidden when the action navigates away or
        // opens a dialog.
        DropdownMenuItem(text = { Text("检查更新") }, onClick = {
            menuState.value = false
            scope.launch {
                // It is launched on the supplied scope because onClick is not a suspend context.
                UpdateCenter.check(ctx, true)
            }
        })
        // The item is left out entirely, not shown disabled, when the permission is missing.
        if (Session.allows("project.create")) DropdownMenuItem(
            text = { Text("提交新项目") },
            onClick = {
                menuState.value = false
                nav.navigate(Routes.projectNew())
            },
        )
        // This item is gated on a role rather than a permission string, unlike its neighbours.
        if (Session.hasRole("ADMIN")) DropdownMenuItem(text = { Text("管理员后台") }, onClick = {
            menuState.value = false
            nav.navigate("accounts")
        })
        // Either permission on its own is enough to show the supplier directory.
        if (Session.allows("procurement.update") || Session.allows("dict.update")) DropdownMenuItem(
            text = { Text("供应商名录") },
            onClick = {
                menuState.value = false
                nav.navigate("suppliers")
            },
        )
        // 消息通知设置
        DropdownMenuItem(text = { Text("消息通知设置") }, onClick = {
            menuState.value = false
            MessageCenter.openNotifySettings(ctx)
        })
        // ChangePasswordAction.submit sets its dialog flag back to false after a successful
        // change.
        DropdownMenuItem(text = { Text("修改密码") }, onClick = {
            menuState.value = false
            pwdDialogState.value = true
        })
        DropdownMenuItem(text = { Text("隐私协议") }, onClick = {
            menuState.value = false
            openPrivacyPolicy(ctx)
        })
        DropdownMenuItem(text = { Text("撤回隐私同意") }, onClick = {
            menuState.value = false
            Privacy.revoke(ctx)
        })
        // Logout runs right away, with no confirmation step.
        DropdownMenuItem(text = { Text("退出登录") }, onClick = {
            menuState.value = false
            Session.logout()
        })
    }
}
