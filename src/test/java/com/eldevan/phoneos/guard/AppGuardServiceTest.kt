/*
 * Brings apps to the front through the guard's accessibility events and checks which ones send the
 * user home. An always-allowed app, the default keyboard and the app itself pass silently. The
 * blocked app triggers the home action and a toast naming its label.
 */
package com.eldevan.phoneos.guard

import android.provider.Settings
import com.eldevan.phoneos.data.Config
import com.eldevan.phoneos.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppGuardServiceTest {
    @Test
    fun blockedAppIsSentHomeWithItsNoticeOthersPass() {
        val logs = ArrayList<String>()
        val host = Host { logs += it }
        val ctx = host.app
        Config.setEnabled(ctx, true)
        host.installApp("com.game.fun", "游戏"); host.installApp("com.study.math", "数学")
        Config.setPolicy(ctx, "com.game.fun", Config.POLICY_BLOCKED)
        Config.setPolicy(ctx, "com.study.math", Config.POLICY_ALWAYS)
        // Setting the default input method to com.ime is what lets the bare com.ime package pass
        // below.
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, "com.ime/.Keys")
        host.enableGuard()
        for (pkg in listOf("com.study.math", "com.ime", ctx.packageName)) host.front(pkg)
        assertTrue(logs.isEmpty())
        host.front("com.game.fun")
        // Host logs this line only when the guard performed GLOBAL_ACTION_HOME, so exactly one
        // entry means exactly one app was sent home.
        assertEquals(listOf("(系统) 回到桌面"), logs)
        assertEquals("「游戏」已被家长设为始终不可用", ShadowToast.getTextOfLatestToast())
    }
}
