/*
 * Shows the sign-in form and signs the user in. Account and password go through Session.api.login
 * inside act, with the shared busy flag. On success the result is handed to Session.login, base
 * data is loaded with Session.loadBase, and onDone is called. The button stays disabled until the
 * privacy box is checked and both fields have text. The screen also offers a manual update check
 * and a link to the privacy policy, shared with openPrivacyPolicy below.
 */
package com.drataro.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drataro.app.BuildConfig
import com.drataro.app.R
import com.drataro.app.data.Session
import com.drataro.app.ui.UpdateCenter
import com.drataro.app.ui.act
import com.drataro.app.ui.Brand
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(onDone: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Pre-fills the last known username from Session.user, or an empty string when there is none.
    // remember keeps only this first value across recompositions.
    var user by remember { mutableStateOf(Session.user?.username ?: "") }
    // The password always starts empty and is never restored from the session.
    var pass by remember { mutableStateOf("") }
    var agreed by remember { mutableStateOf(false) }   // 隐私政策勾选：未勾选禁止登录
    // Held as a MutableState object, not a delegated var, so the same state can be passed into
    // act. The button label and enabled check also read it through busy.value.
    val busy = remember { mutableStateOf(false) }
    // imePadding shrinks the column when the keyboard opens, so the centred fields stay visible
    // above it.
    Column(Modifier.fillMaxSize().imePadding().padding(28.dp), verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally) {
        // A null content description means accessibility services skip the logo.
        Image(painterResource(R.drawable.ic_launcher), null, Modifier.size(72.dp))
        Spacer(Modifier.height(12.dp))
        Text("样品追溯 · 项目管理", color = Brand, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(24.dp))
        OutlinedTextField(user, { user = it }, Modifier.fillMaxWidth(), label = { Text("账号") }, singleLine = true)
        OutlinedTextField(pass, { pass = it }, Modifier.fillMaxWidth().padding(top = 8.dp), label = { Text("密码") },
            singleLine = true, visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
        Spacer(Modifier.height(20.dp))
        // 勾选才能登录；未勾选、账号或密码为空、登录中时按钮禁用
        Button(onClick = { act(scope, ctx, busy) {
            // The username is trimmed before sending, but the password is sent exactly as typed.
            val r = Session.api.login(mapOf("username" to user.trim(), "password" to pass))
            // These steps run in order inside one lambda. If login or loadBase throws, onDone is
            // never reached and the screen stays open.
            Session.login(r); Session.loadBase(); onDone()
        } }, Modifier.fillMaxWidth().height(48.dp), enabled = !busy.value && agreed && user.isNotBlank() && pass.isNotBlank()) {
            // The label changes while busy is true, so the user can see a request is in flight.
            Text(if (busy.value) "登录中…" else "登录")
        }
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Checkbox(agreed, { agreed = it }, Modifier.size(34.dp))
            // Tapping the text also toggles the checkbox, which gives a larger touch target.
            Text("我已阅读并同意", Modifier.clickable { agreed = !agreed }, color = Color(0xFF4B5563), fontSize = 12.5.sp)
            // 隐私政策条款：点击用浏览器打开
            Text("《隐私政策》",
                Modifier.clickable { openPrivacyPolicy(ctx) },
                color = Brand, fontSize = 12.5.sp, fontWeight = FontWeight.Medium)
        }
        // The hint shows only while the box is unchecked, and it disappears as soon as agreed
        // becomes true.
        if (!agreed) Text("需先勾选同意后才可登录", Modifier.padding(top = 2.dp),
            color = Color(0xFF9AA0A6), fontSize = 12.sp)
        Spacer(Modifier.height(6.dp))
        Text("版本 ${BuildConfig.VERSION_NAME}", color = Color.Gray, fontSize = 13.sp)
        // 手动检查更新
        TextButton(onClick = { scope.launch { UpdateCenter.check(ctx, true) } }) { Text("检查更新") }
        // A second way into the same policy page as the link next to the checkbox.
        TextButton(onClick = { openPrivacyPolicy(ctx) }) { Text("隐私政策") }
    }
}

// 用浏览器打开隐私政策，失败时忽略
fun openPrivacyPolicy(ctx: Context) {
    // FLAG_ACTIVITY_NEW_TASK lets the browser start even when ctx is not an Activity context.
    // runCatching also absorbs the exception thrown when no app can handle the link.
    runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW,
        Uri.parse("https://app.example/privacy.html"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}
