package com.drataro.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.drataro.app.data.Session
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class LoginTest : AppTest() {
    @Test fun wrongPasswordShowsTheServersMessageThenTheRightOneShowsHome() {
        agree()
        rule.onNodeWithText("账号").performTextReplacement(PM)
        rule.onNodeWithText("密码").performTextReplacement("bad")
        rule.onNodeWithText("我已阅读并同意").performClick()
        rule.onNodeWithText("登录").performClick()
        until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("密码").performTextReplacement(PASSWORD)
        rule.onNodeWithText("登录").performClick()
        waitForText("我的项目")
        assertEquals(PM, Session.user?.username)
    }
}
