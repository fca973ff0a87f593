/*
 * Routes device-policy requests through one object so callers can set the home screen, the
 * lock-task list, uninstall blocks, user restrictions, app suspension and lock-screen text without
 * checking rights themselves. Each policy method first asks isDeviceOwner. When the app is not
 * device owner, it returns quietly with false or nothing, so a plain admin never sees an
 * exception. Otherwise it builds the admin ComponentName from AdminReceiver and calls
 * DevicePolicyManager, logging any exception instead of rethrowing it. dpm and admin are rebuilt
 * on every call, so no state is kept between calls. lockNow alone skips the owner check and needs
 * only an active admin.
 */
package com.eldevan.phoneos.admin

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.UserManager
import android.util.Log
import com.eldevan.phoneos.KidHomeActivity

/**
 * 设备策略联动层。
 *
 * 分两档：
 *  - Device Owner（完全托管）：用 PolicyController 集中设置锁屏提示、
 *    应用挂起、禁止卸载、用户限制、默认桌面。
 *  - 普通 Device Admin：除锁屏外上述能力均不可用，相关调用静默忽略【关键】不能
 *    让非 owner 调用直接抛异常。
 */
object PolicyController {

    private const val TAG = "PolicyController"

    fun dpm(ctx: Context): DevicePolicyManager =
        ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

    /**
     * Names this app's admin receiver, and every owner-only call passes it so the system can match
     * the caller to the active admin.
     */
    fun admin(ctx: Context) = ComponentName(ctx, AdminReceiver::class.java)

    /** 是否为完全托管（Device Owner）。 */
    fun isDeviceOwner(ctx: Context): Boolean =
        try { dpm(ctx).isDeviceOwnerApp(ctx.packageName) } catch (e: Exception) { false }

    /**
     * 是否已被 Device Admin 激活（普通授权或更高级）。
     *
     * 即用户已在“设备管理应用”中授权本应用，dpm.lockNow() 等策略原语才能生效。
     */
    fun isAdminActive(ctx: Context): Boolean =
        try { dpm(ctx).isAdminActive(admin(ctx)) } catch (e: Exception) { false }

    /** 设为默认桌面（按 Home 即进 KidHomeActivity）。仅 Device Owner。 */
    fun applyAsHome(ctx: Context): Boolean {
        // Returns false without touching the system, so a caller can tell that the home override
        // was not applied.
        if (!isDeviceOwner(ctx)) return false
        return try {
            // MAIN together with HOME and DEFAULT matches the launcher intent, so pressing Home
            // resolves to KidHomeActivity until clearHome removes the preference.
            val filter = IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
                addCategory(Intent.CATEGORY_DEFAULT)
            }
            val homeApp = ComponentName(ctx, KidHomeActivity::class.java)
            dpm(ctx).addPersistentPreferredActivity(admin(ctx), filter, homeApp)
            true
        } catch (e: Exception) {
            Log.e(TAG, "设置默认桌面失败", e); false
        }
    }

    /** 清除默认桌面覆盖。仅 Device Owner。 */
    fun clearHome(ctx: Context) {
        if (!isDeviceOwner(ctx)) return
        // Clears every persistent preferred activity set for this package, not only the home one.
        try { dpm(ctx).clearPackagePersistentPreferredActivities(admin(ctx), ctx.packageName) }
        catch (e: Exception) { Log.e(TAG, "清除默认桌面失败", e) }
    }

    /**
     * 设置锁定任务包白名单。
     * 列进白名单的包在锁定任务模式下可被允许启动。仅 Device Owner 有效。
     */
    fun setLockTaskPackages(ctx: Context, packages: List<String>): Boolean {
        if (!isDeviceOwner(ctx)) return false
        return try {
            // The given list replaces the whole allowlist instead of adding to it, so an empty
            // list leaves no package allowed.
            dpm(ctx).setLockTaskPackages(admin(ctx), packages.toTypedArray()); true
        } catch (e: Exception) { Log.e(TAG, "设置锁定任务白名单失败", e); false }
    }

    /**
     * 禁止或解除禁止目标应用被卸载。
     * - blocked = true 时禁止卸载
     * - blocked = false 时解除禁止
     * 仅 Device Owner 有效。
     */
    fun blockUninstall(ctx: Context, packageName: String, blocked: Boolean) {
        if (!isDeviceOwner(ctx)) return
        // When passed the app's own package name, as BootReceiver does, this keeps the app itself
        // from being uninstalled.
        try { dpm(ctx).setUninstallBlocked(admin(ctx), packageName, blocked) }
        catch (e: Exception) { Log.e(TAG, "设置禁止卸载失败: $packageName", e) }
    }

    /**
     * 添加用户限制（禁恢复出厂、禁安全模式、禁添加用户、禁 USB 文件传输、禁外部存储）。
     * 仅 Device Owner 有效。
     */

    fun applyRestrictions(ctx: Context) {
        if (!isDeviceOwner(ctx)) return
        val flags = listOf(
            UserManager.DISALLOW_FACTORY_RESET,
            UserManager.DISALLOW_SAFE_BOOT,
            UserManager.DISALLOW_ADD_USER,
            UserManager.DISALLOW_USB_FILE_TRANSFER,
            UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA
        )
        for (flag in flags) {
            // Each flag is added in its own try, so one failing restriction does not stop the
            // remaining ones.
            try { dpm(ctx).addUserRestriction(admin(ctx), flag) }
            catch (e: Exception) { Log.e(TAG, "添加限制失败: $flag", e) }
        }
    }

    /** 移除上述用户限制（DISALLOW_* 全部撤销）。 */
    fun clearRestrictions(ctx: Context) {
        if (!isDeviceOwner(ctx)) return
        // Must hold the same flags as applyRestrictions, or a flag added there would stay set
        // after clearing.
        val flags = listOf(
            UserManager.DISALLOW_FACTORY_RESET,
            UserManager.DISALLOW_SAFE_BOOT,
            UserManager.DISALLOW_ADD_USER,
            UserManager.DISALLOW_USB_FILE_TRANSFER,
            UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA
        )
        for (flag in flags) {
            try { dpm(ctx).clearUserRestriction(admin(ctx), flag) }
            catch (e: Exception) { Log.e(TAG, "移除限制失败: $flag", e) }
        }
    }

    /**
     * 挂起或恢复应用（DevicePolicyManager.setPackagesSuspended）。
     * 仅 Device Owner 有效，空列表直接忽略。
     */

    fun suspendPackages(ctx: Context, packages: List<String>, suspended: Boolean) {
        if (!isDeviceOwner(ctx) || packages.isEmpty()) return
        // One call covers both directions: true suspends the listed apps and false restores them.
        try { dpm(ctx).setPackagesSuspended(admin(ctx), packages.toTypedArray(), suspended) }
        catch (e: Exception) { Log.e(TAG, "挂起/恢复应用失败", e) }
    }
 
    /**
     * 立即锁屏（即调用 dpm.lockNow()）。 
     * 使用前需要通过 DeviceAdmin 激活本 App。
     */
    fun lockNow(ctx: Context) {
        // There is no owner check because lockNow works for an ordinary active admin. If admin is
        // not active, the system throws and the error is only logged.
        try { dpm(ctx).lockNow() } catch (e: Exception) { Log.e(TAG, "锁屏失败", e) }
    }

    /** 设置设备拥有者锁屏提示语。 */
    fun setLockScreenInfo(ctx: Context, text: String) {
        if (!isDeviceOwner(ctx)) return
        // Only a device owner can set this text, so for a plain admin the call is skipped.
        try { dpm(ctx).setDeviceOwnerLockScreenInfo(admin(ctx), text) }
        catch (e: Exception) { Log.e(TAG, "设置锁屏提示失败", e) }
    }
}
