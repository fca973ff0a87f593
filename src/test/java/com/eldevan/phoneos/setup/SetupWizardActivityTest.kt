/*
 * Drives the setup wizard through its screens by tapping visible text, in soft mode and in
 * device-owner mode. It pairs with the stub server using a fresh pair code and checks that setup
 * ends on MainActivity with the flags set. Each mode supplies its own install step, and the server
 * must receive a paired state and a setup_done event.
 */
package com.eldevan.phoneos.setup

import android.app.admin.DevicePolicyManager
import com.eldevan.phoneos.MainActivity
import com.eldevan.phoneos.Stub
import com.eldevan.phoneos.admin.PolicyController
import com.eldevan.phoneos.data.Config
import com.eldevan.phoneos.host.Host
import com.eldevan.phoneos.remote.RemoteLinkService
import com.eldevan.phoneos.takeover.TakeoverManager
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SetupWizardActivityTest {
    private val host = Host()
    private val ctx = host.app
    private val dpm = ctx.getSystemService(DevicePolicyManager::class.java)!!

    /** Walks every step from the launcher to 同意并完成; [install] does the mode's install step. */
    private fun runWizard(owner: Boolean, install: () -> Unit) {
        RemoteLinkService.setServerUrl(ctx, Stub.url)
        // A fresh pair code is requested from the stub server for a parent phone, and is typed
        // into the wizard later.
        val code = JSONObject(Stub.call("/api/pair/code", JSONObject().put("parent_phone", "13800001111"))).getString("pair_code")
        host.open(ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!)
        // Waits until the first screen shows its completed check before any tap.
        host.settle { host.screen().contains("✓ 已完成") }
        // Each tap settles before the next, and next always ends with the step's forward button.
        fun next(vararg taps: String) { taps.forEach(host::tap); host.tap("下一步") }
        next()
        // Only soft mode has the device-admin activation step; a device owner already has admin
        // rights.
        if (!owner) next("去激活设备管理员")
        next("去开启应用拦截"); next("我已完成"); next("去授权")
        // Each type call fills the first empty field, so the four values land in the form's fields
        // in screen order.
        host.tap("设置家长密码"); listOf("123456", "123456", "宠物", "猫").forEach(host::type); next("保存")
        next("开启远程管控")
        host.tap("输入配对码"); host.type(code); host.tap("配对")
        // The pairing finishes on worker threads, so the wizard waits until SetupChecks reports it
        // before moving on.
        host.settle { SetupChecks.isPaired(ctx) }
        next()
        install()
        next(); host.tap("暂不设置")
        host.tap("完成设置"); host.tap("同意并完成")
        assertTrue(Config.setupDone(ctx)); assertTrue(Config.isEnabled(ctx))
        assertTrue(host.top is MainActivity)
        val events = { Stub.call("/api/parent/device?device_code=" + RemoteLinkService.deviceCode(ctx)) }
        // setup_done is reported to the server asynchronously, so the server is polled until it
        // appears.
        host.settle(Long.MAX_VALUE) { events().contains("setup_done") }
        assertTrue(events().contains("\"paired\":true"))
        assertTrue(events().contains("setup_done"))
    }

    @Test
    fun softModeReachesFinish() = runWizard(owner = false) {
        // Installing both apps directly and resuming the wizard lets its install step see them
        // present without running an installer.
        host.installApp("com.eldevan.store"); host.installApp("com.eldevan.talk"); host.comeBack()
    }

    @Test
    fun deviceOwnerModeInstallsHidesAndFinishes() {
        // Owner mode is set before the wizard starts; the non-system app and the system app
        // installed next give the one-key step work to do.
        shadowOf(dpm).setDeviceOwner(PolicyController.admin(ctx))
        host.installApp("com.ss.android.ugc.aweme", "短视频")
        host.installApp("com.huawei.appmarket", "应用市场", system = true)
        runWizard(owner = true) {
            host.tap("开始一键初始化")
            host.settle { host.screen().contains("开始执行") }
            host.tap("开始执行")
            host.settle(Long.MAX_VALUE) { host.screen().contains("初始化完成") }
            // The completion dialog's summary must report two items cleared and one hidden.
            assertTrue(host.screen().contains("已清除 2 项，隐藏 1 项"))
            host.tap("好的")
        }
        assertTrue(TakeoverManager.isInstalled(ctx, "com.eldevan.store") && TakeoverManager.isInstalled(ctx, "com.eldevan.talk"))
        assertTrue(dpm.isApplicationHidden(PolicyController.admin(ctx), "com.huawei.appmarket"))
        assertFalse(dpm.isApplicationHidden(PolicyController.admin(ctx), "com.ss.android.ugc.aweme"))
    }
}
