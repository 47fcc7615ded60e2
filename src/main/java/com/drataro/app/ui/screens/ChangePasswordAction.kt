/*
 * Sends the old and new password strings held in two Compose states to the session API, then shows
 * a confirmation toast and hides the dialog by clearing its visibility flag.
 */
package com.drataro.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.drataro.app.data.Session
import com.drataro.app.ui.toast

/** 修改密码弹窗：调 API 修改密码，成功后提示并关闭弹窗。 */
class ChangePasswordAction(
    private val ctx: Context,
    private val oldState: MutableState<String>,
    private val newState: MutableState<String>,
    private val pwdDialogState: MutableState<Boolean>,
) {
    suspend fun submit() {
        // If this suspend call throws, the exception propagates to the caller and the toast and
        // dialog close below are skipped, so the dialog stays open.
        Session.api.changePassword(
            mapOf(
                "oldPassword" to oldState.value,
                "newPassword" to newState.value,
            ),
        )
        toast(ctx, "密码已修改")
        // This runs only after a successful call, because it follows the awaited request.
        pwdDialogState.value = false
    }
}
