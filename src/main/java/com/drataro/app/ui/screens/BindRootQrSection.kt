package com.drataro.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.drataro.app.Routes

/** 产品二维码：显示已扫的码，点击可重新扫码。 */
@Composable
internal fun ColumnScope.bindRootQrSection(
    nav: NavController,
    qr: MutableState<String>,
) {
    // Tapping the row goes back to the scan route to replace the code. The code is empty until one
    // is scanned.
    QrRow(
        qr.value,
        { nav.navigate(Routes.scan(true)) },
    )
    Text("这个码将成为项目的根节点，以后可以再迭代到新码。", fontSize = 12.sp, color = Color.Gray)
}
