/*
 * Sets up the app's single Compose entry point: the activity initialises Session and Privacy and
 * then shows AppNav, which blocks every page behind the privacy gate until consent is stored. Past
 * the gate, AppNav ties login state to the message centre and push services, wakes them again on
 * each resume, and hosts one NavHost whose integer route arguments default to -1 and are read back
 * as null by argInt. Scan results travel back through the previous back-stack entry's
 * savedStateHandle: returnScanned writes the code and pops, and OnScanned on the source page reads
 * it, clears it and delivers it once. AppUpdate is drawn over every route inside the same Box.
 */
package com.drataro.app

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.drataro.app.data.Session
import com.drataro.app.ui.AppUpdate
import com.drataro.app.ui.MessageCenter
import com.drataro.app.ui.PmsTheme
import com.drataro.app.ui.Privacy
import com.drataro.app.ui.PrivacyGate
import com.drataro.app.ui.screens.AccountsScreen
import com.drataro.app.ui.screens.AuditsScreen
import com.drataro.app.ui.screens.BindRootScreen
import com.drataro.app.ui.screens.BomScreen
import com.drataro.app.ui.screens.DocEditScreen
import com.drataro.app.ui.screens.DocViewScreen
import com.drataro.app.ui.screens.HomeScreen
import com.drataro.app.ui.screens.LoginScreen
import com.drataro.app.ui.screens.ProjectDetailScreen
import com.drataro.app.ui.screens.ProjectNewScreen
import com.drataro.app.ui.screens.SampleCopyScreen
import com.drataro.app.ui.screens.SampleDetailScreen
import com.drataro.app.ui.screens.SampleNewScreen
import com.drataro.app.ui.screens.ScanScreen
import com.drataro.app.ui.screens.SuppliersScreen
import kotlinx.coroutines.launch

@Composable
fun AppNav() {
    val nav = rememberNavController()
    // 未同意隐私政策与用户协议前不进入任何页面
    val context = LocalContext.current
    // The early return skips all effects and the NavHost, so no service starts and no route exists
    // until consent; nav is created before this branch.
    if (!Privacy.agreed) {
        PrivacyGate { Privacy.setAgreed(context, true) }
        return
    }
    // Login is judged only by a non-null token; both LaunchedEffects and the DisposableEffect
    // below are keyed on this value, so they rerun when it flips.
    val loggedIn = Session.token != null
    // Android 13+ 通知权限请求
    val notifyPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()) { }

    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()

    // 登录态下启动消息/推送(登出时停掉两路)
    LaunchedEffect(loggedIn) {
        // On logout both push paths are stopped. On login the app asks for notification permission
        // (API 33 and up), starts the message centre and push services, and loads the company base
        // only when it is missing, with any failure swallowed by runCatching.
        if (!loggedIn) {
            PushService.stop(context)
            MessageCenter.stop(context)
        } else {
            if (Build.VERSION.SDK_INT >= 33) {
                notifyPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            MessageCenter.watch(context)
            MessageCenter.refresh(context)
            // 常驻推送服务
            PushService.start(context)
            // vivo 系统推送
            VivoPush.start(context)
            // 确保公司 base 已加载
            if (Session.baseMissing) runCatching { Session.loadBase() }
        }
    }

    // 切回前台时唤醒消息中心与推送服务
    DisposableEffect(owner, loggedIn) {
        // The observer captures loggedIn at creation time; because loggedIn is an effect key, a
        // fresh observer replaces this one whenever login changes.
        val obs = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && loggedIn) {
                MessageCenter.poke(context)
                PushService.start(context)
                VivoPush.start(context)
                // 切回前台时刷新当前用户信息
                scope.launch { runCatching { Session.refreshMe() } }
            }
        }
        owner.lifecycle.addObserver(obs)
        // Removing the observer on dispose keeps old observers from piling up on the lifecycle
        // each time owner or loggedIn changes.
        onDispose { owner.lifecycle.removeObserver(obs) }
    }

    // 未登录且不在登录页时跳回登录页并清空返回栈
    LaunchedEffect(loggedIn) {
        if (!loggedIn && nav.currentDestination?.route != "login") {
            // popUpTo(0) with inclusive empties the whole back stack, so Back cannot return to
            // pages opened while logged in.
            nav.navigate("login") { popUpTo(0) { inclusive = true } }
        }
    }

    // 整型路由参数,缺省 -1 表示未传
    val intArg = remember { { name: String -> navArgument(name) { type = NavType.IntType; defaultValue = -1 } } }

    // startDestination is remembered once, so later login changes move the user by navigate calls
    // above, not by changing the start route.
    Box(Modifier.fillMaxSize()) { NavHost(
        navController = nav,
        startDestination = remember { if (loggedIn) "home" else "login" }
    ) {
        composable("login") {
            // After login succeeds, home replaces login on the stack, so Back from home does not
            // reopen login.
            LoginScreen { nav.navigate("home") { popUpTo("login") { inclusive = true } } }
        }
        composable("home") { HomeScreen(nav) }
        composable("scan/{mode}") { back ->
            ScanScreen(nav, pick = back.arguments?.getString("mode") == "pick")
        }
        composable("project/{id}", arguments = listOf(intArg("id"))) {
            // id is a required path segment; argInt turns the -1 default into null.
            ProjectDetailScreen(nav, it, it.argInt("id")!!)
        }
        composable("projectNew?qr={qr}", arguments = listOf(navArgument("qr") { type = NavType.StringType; defaultValue = "" })) {
            // The empty-string default plus isNotBlank turn a missing or blank qr into null.
            ProjectNewScreen(nav, qr = it.arguments?.getString("qr")?.takeIf { s -> s.isNotBlank() })
        }
        composable("bindRoot?qr={qr}&projectId={projectId}", arguments = listOf(
            navArgument("qr") { type = NavType.StringType; defaultValue = "" },
            intArg("projectId"),
        )) {
            BindRootScreen(nav, it, qr = it.arguments?.getString("qr")?.takeIf { s -> s.isNotBlank() },
                preselectProjectId = it.argInt("projectId"))
        }
        composable("sampleNew?qr={qr}&projectId={projectId}&from={from}", arguments = listOf(
            navArgument("qr") { type = NavType.StringType; defaultValue = "" },
            intArg("projectId"),
            intArg("from"),
        )) {
            SampleNewScreen(nav, it, qr = it.arguments?.getString("qr")?.takeIf { s -> s.isNotBlank() },
                preselectProjectId = it.argInt("projectId"), fromVersionId = it.argInt("from"))
        }
        composable("sample/{id}?copy={copy}", arguments = listOf(
            intArg("id"),
            intArg("copy"),
        )) {
            // copy is optional: when it is not passed, the -1 default reaches the screen as null.
            SampleDetailScreen(nav, it, it.argInt("id")!!, it.argInt("copy"))
        }

        // 样品拷贝页,参数:sampleId + 可选 qr
        composable("sampleCopy?sampleId={sampleId}&qr={qr}", arguments = listOf(
            intArg("sampleId"),
            navArgument("qr") { type = NavType.StringType; defaultValue = "" },
        )) {
            SampleCopyScreen(nav, it,
                sampleId = it.argInt("sampleId")!!,
                copyFromQr = it.arguments?.getString("qr")?.takeIf { s -> s.isNotBlank() })
        }

        composable("audits") { AuditsScreen(nav) }
        composable("accounts") { AccountsScreen(nav) }
        composable("suppliers") { SuppliersScreen(nav) }
        composable("boms/{projectId}?version={version}", arguments = listOf(
            intArg("projectId"),
            intArg("version"),
        )) {
            BomScreen(nav, it.argInt("projectId")!!, it.argInt("version"))
        }
        composable("doc/{id}", arguments = listOf(intArg("id"))) {
            DocViewScreen(nav, it.argInt("id")!!)
        }
        composable("docEdit/{sampleId}?docId={docId}", arguments = listOf(
            intArg("sampleId"),
            intArg("docId"),
        )) {
            DocEditScreen(nav, it, it.argInt("sampleId")!!, it.argInt("docId"))
        }
    }
        // 自动升级入口;叠在各页之上,任何路由都可用
        AppUpdate()
    } // Box
} // AppNav

/** 先 pop 当前页,再跳 [route];若 pop 后的当前页已满足 [isSame] 则不重复导航。 */
fun NavController.popThenOpen(route: String, isSame: (NavBackStackEntry) -> Boolean) {
    // Example: with stack [home, list, edit], the pop leaves list on top; if isSame(list) is true
    // nothing more happens, otherwise route is opened. With an empty stack after the pop, the
    // entry is null and route is opened.
    popBackStack()
    if (currentBackStackEntry?.let(isSame) != true) navigate(route)
}
/** 扫码一次性返回值写入上一条 entry（源调用点）的 savedStateHandle，然后 pop 回去 */
fun NavController.returnScanned(code: String) {
    // The value is written before the pop while the previous entry still exists; with no previous
    // entry the code is dropped but the pop still runs.
    previousBackStackEntry?.savedStateHandle?.set(SCANNED, code)
    popBackStack()
}
private const val SCANNED = "scanned"  // 扫码一次性返回值键(源 entry savedStateHandle)
/** 扫码一次性返回值：在源页收集 savedStateHandle[scanned]，读到即清除并回调一次 [onResult] */
@Composable
fun OnScanned(entry: NavBackStackEntry, onResult: (String) -> Unit) {
    // The state flow starts at null, so nothing is delivered until a scan result is written under
    // this key.
    val scanned by entry.savedStateHandle.getStateFlow<String?>(SCANNED, null)
        .collectAsState()
    LaunchedEffect(scanned) {
        scanned?.let {
            // Clearing before the callback stops the same code from being delivered again on
            // recomposition, and a later scan of the same code still fires because the state
            // passes through null first.
            entry.savedStateHandle[SCANNED] = null
            onResult(it)
        }
    }
}
/**
 * getInt returns the stored int, and any negative value, including the -1 default, becomes null; 0
 * is kept as a valid id.
 */
private fun NavBackStackEntry.argInt(name: String): Int? =
    arguments?.getInt(name)?.takeIf { it >= 0 }

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Session and Privacy are initialised before setContent because AppNav reads
        // Privacy.agreed and Session.token during its first composition.
        Session.init(this)
        Privacy.init(this)
        setContent { PmsTheme { AppNav() } }
    }
}
