/*
 * Robolectric tests of the parent page and kid home, driven through Host. They unlock behind the
 * PIN and change a game's policy, the master switch, the study window and a temporary allowance,
 * checking Config.isAllowedNow after each step. Kid home must open allowed apps and refuse blocked
 * ones, which is seen through Host's log lines. Under device-owner mode, the kid-home switch must
 * change Home and the rerun button must reopen the wizard.
 */
package com.eldevan.phoneos

import android.app.admin.DevicePolicyManager
import android.content.Intent
import com.eldevan.phoneos.admin.PolicyController
import com.eldevan.phoneos.data.Config
import com.eldevan.phoneos.host.Host
import com.eldevan.phoneos.setup.SetupWizardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * This collects the strings Host hands to its callback; the kid-home test looks for "打开
     * <package>" among them.
     */
    private val logs = ArrayList<String>()
    private val host = Host { logs += it }
    private val ctx = host.app
    private val game = "com.game.fun"

    /**
     * Minutes wrap at a day: 1500 gives 1500 % 1440 = 60, which is "01:00". So now + 1439 is one
     * minute before now.
     */
    private fun clock(minute: Int) = "%02d:%02d".format(minute % 1440 / 60, minute % 60)

    @Test
    fun parentPageSettingsChangeWhatIsAllowedBehindThePin() {
        Config.setPin(ctx, "123456", "宠物", "猫"); Config.parentUnlocked = false
        Config.setSetupDone(ctx, "soft"); Config.setEnabled(ctx, true)
        host.installApp(game, "游戏")
        host.open(Intent(ctx, MainActivity::class.java)); host.settle()
        host.tap("输入家长密码"); host.type("000000"); host.tap("确定")
        assertEquals("密码不对", ShadowToast.getTextOfLatestToast())
        host.top!!.onBackPressed(); host.settle()
        assertTrue(host.screen().contains("家长页已锁定"))
        host.tap("输入家长密码"); host.type("123456"); host.tap("确定")
        assertTrue(host.top is MainActivity && host.screen().contains("启用管控"))

        host.tap("游戏"); host.tap("始终不可用")
        assertFalse(Config.isAllowedNow(ctx, game))
        // With the master switch off, the blocked game counts as allowed.
        host.tap("启用管控")
        assertTrue(Config.isAllowedNow(ctx, game))
        host.tap("启用管控"); host.tap("游戏"); host.tap("学习时段不可用")
        val now = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }
        // A window from one minute ago to two minutes ahead contains now, so a game blocked during
        // study is refused.
        host.type(clock(now + 1439), 0); host.type(clock(now + 2), 1); host.tap("保存学习时段")
        assertFalse(Config.isAllowedNow(ctx, game))
        // A window 5 to 10 minutes ahead leaves now outside it, so the game is allowed again.
        host.type(clock(now + 5), 0); host.type(clock(now + 10), 1); host.tap("保存学习时段")
        assertTrue(Config.isAllowedNow(ctx, game))
        host.type("9点", 0); host.tap("保存学习时段")
        assertEquals("时间格式应为 HH:MM", ShadowToast.getTextOfLatestToast())
        // The 30-minute allowance makes a game that is always blocked allowed for now.
        host.tap("游戏"); host.tap("始终不可用"); host.tap("游戏"); host.tap("临时放行 30 分钟")
        assertTrue(Config.isAllowedNow(ctx, game))
    }

    @Test
    fun kidHomeOpensAllowedAppsAndRefusesBlockedOnes() {
        Config.setEnabled(ctx, true)
        host.installApp(game, "游戏"); host.installApp("com.study.math", "数学")
        Config.setPolicy(ctx, game, Config.POLICY_BLOCKED); Config.setPolicy(ctx, "com.study.math", Config.POLICY_ALWAYS)
        host.open(Intent(ctx, KidHomeActivity::class.java)); host.settle()
        host.tap("游戏")
        assertEquals("「游戏」已被家长设为始终不可用", ShadowToast.getTextOfLatestToast())
        assertFalse(logs.any { it.contains("打开 $game") })
        host.tap("数学")
        assertTrue(logs.any { it.contains("打开 com.study.math") })
        host.tap("家长")
        assertTrue(host.top is LockActivity)
    }

    @Test
    fun kidHomeSwitchSetsHomeAndRerunOpensTheWizard() {
        // Device-owner status makes applyAsHome able to succeed and makes the page show "硬管控模式".
        shadowOf(ctx.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(PolicyController.admin(ctx))
        Config.setSetupDone(ctx, "do"); Config.parentUnlocked = true
        host.open(Intent(ctx, MainActivity::class.java)); host.settle()
        assertTrue(host.screen().contains("硬管控模式"))
        host.tap("儿童桌面"); host.home(); host.settle()
        assertTrue(Config.kidHomeOn(ctx) && host.top is KidHomeActivity)
        host.top!!.finish(); host.settle()
        // The second tap turns kid home off, so clearHome runs and Home leads back to
        // MainActivity.
        host.tap("儿童桌面"); host.home(); host.settle()
        assertTrue(host.top is MainActivity)
        host.tap("重新运行设置向导"); host.settle()
        assertTrue(Config.wizardActive(ctx) && host.top is SetupWizardActivity)
    }
}
