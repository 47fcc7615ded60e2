/*
 * Sends the selected member ids as an update to project id, shows a toast from staffToast on the
 * reply's submitted value, then clears the members flag and increments refresh.
 */
package com.drataro.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.drataro.app.data.Session
import com.drataro.app.ui.toast

/** 保存项目成员 */
class MembersSaveAction(
    private val id: Int,
    private val selected: SnapshotStateList<Int>,
    private val ctx: Context,
    private val members: MutableState<Boolean>,
    private val refresh: MutableIntState,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // toList() copies the snapshot list, so the request carries a fixed list rather than the
        // live state.
        val r = Session.api.updateProject(id, mapOf("memberIds" to selected.toList()))
        toast(ctx, staffToast(r.submitted))
        // These run only after updateProject returns; if it throws, the flag stays set and no
        // refresh happens.
        members.value = false; refresh.intValue++
    }
}
