/*
 * The system-state checks behind the wizard's ticks. Each reads the live setting, so a step ticks
 * as soon as the user returns from the system page. The paired flag lives beside the device code
 * in RemoteLinkService's preferences.
 */
package com.eldevan.phoneos.setup

import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Process
import android.provider.Settings
import com.eldevan.phoneos.guard.AppGuardService
import com.eldevan.phoneos.remote.RemoteLinkService
import com.eldevan.phoneos.takeover.TakeoverManager

object SetupChecks {

    /** 系统无障碍设置里是否已开启 AppGuardService */
    fun isAccessibilityEnabled(ctx: Context): Boolean {
        val me = ComponentName(ctx, AppGuardService::class.java)
        val list = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: ""
        return list.split(':').any { ComponentName.unflattenFromString(it) == me }
    }

    /** 本应用的系统「应用信息」页 */
    fun appDetailsIntent(ctx: Context): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ctx.packageName, null))

    /** 是否已授权「使用情况访问」 */
    fun isUsageGranted(ctx: Context): Boolean {
        val ops = ctx.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        return ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName) ==
            AppOpsManager.MODE_ALLOWED
    }

    fun isPaired(ctx: Context): Boolean = RemoteLinkService.prefs(ctx).getBoolean("paired", false)

    fun markPaired(ctx: Context) = RemoteLinkService.prefs(ctx).edit().putBoolean("paired", true).apply()

    /** 必装的学习商店与亲情通话是否都已安装 */
    fun trioInstalled(ctx: Context): Boolean =
        listOf("com.eldevan.store", "com.eldevan.talk").all { TakeoverManager.isInstalled(ctx, it) }
}
