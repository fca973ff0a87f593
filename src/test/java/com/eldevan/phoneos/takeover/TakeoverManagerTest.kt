package com.eldevan.phoneos.takeover

import android.provider.Settings
import com.eldevan.phoneos.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TakeoverManagerTest {
    @Test
    fun candidatesListUninstallsFirstThenHidesAndNeverProtectedApps() {
        val host = Host()
        val ctx = host.app
        host.installApp("com.huawei.appmarket", "应用市场", system = true)
        host.installApp("com.ss.android.ugc.aweme", "短视频")
        host.installApp("com.game.fun", "游戏")
        host.installApp("com.vendor.clock", "时钟", system = true)
        for (pkg in listOf("com.android.settings.extra", "com.eldevan.talk", "com.ime.keys")) host.installApp(pkg)
        Settings.Secure.putString(ctx.contentResolver, "enabled_input_methods", "com.ime.keys/.Keys")
        assertEquals(listOf("com.ss.android.ugc.aweme" to "uninstall", "com.game.fun" to "uninstall", "com.huawei.appmarket" to "hide"),
            TakeoverManager.candidates(ctx).map { it.pkg to it.action })
        assertFalse(TakeoverManager.remoteAction(ctx, "uninstall_app", "com.ime.keys", null))
    }
}
