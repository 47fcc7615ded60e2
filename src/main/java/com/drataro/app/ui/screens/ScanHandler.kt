package com.drataro.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.drataro.app.data.ResolveResp
import kotlinx.coroutines.CoroutineScope

/**
 * Adapts handleScannedCode to a (String) -> Unit callback; each scanned code is forwarded along
 * with the same states, scope and navigator.
 */
internal class ScanHandler(
    internal val scope: CoroutineScope,
    internal val busyState: MutableState<Boolean>,
    internal val emptyCodeState: MutableState<ResolveResp?>,
    internal val lastState: MutableState<Pair<String, Long>?>,
    internal val hintState: MutableState<Pair<String, Boolean>?>,
    internal val pick: Boolean,
    internal val nav: NavController,
) : (String) -> Unit {
    override fun invoke(code: String) {
        return handleScannedCode(
            scope,
            busyState,
            emptyCodeState,
            lastState,
            hintState,
            pick,
            nav,
            code
        )
    }
}
