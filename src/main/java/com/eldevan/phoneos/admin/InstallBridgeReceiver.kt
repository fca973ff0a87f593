/*
 * Receives two broadcasts. Install requests from other apps are checked and forwarded to
 * InstallService. PackageInstaller status callbacks are turned into a success or failure report
 * through InstallBridge.reportResult. Status handling may also open the system confirmation screen
 * with a notification that leads to it. It counts as success either an installer success or a
 * package found at or above the requested version code.
 */
package com.eldevan.phoneos.admin

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import com.eldevan.phoneos.R

/**
 * 静默安装桥接接收器。
 *
 * 功能：监听乙方的安装请求并交给 [InstallService] 执行，同时处理系统安装器回调的状态，
 * 把结果通过 [InstallBridge] 回传。
 */
class InstallBridgeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            InstallBridge.ACTION_INSTALL_REQUEST -> handleRequest(context, intent)
            InstallBridge.ACTION_INSTALL_STATUS -> handleStatus(context, intent)
        }
    }

    /** 乙方发来安装请求：提取参数，交给前台服务异步下载安装。 */
    private fun handleRequest(context: Context, intent: Intent) {
        val apkUrl = intent.getStringExtra(InstallBridge.EXTRA_APK_URL)?.trim()
        val pkgName = intent.getStringExtra(InstallBridge.EXTRA_PKG_NAME)?.trim()
        // Both values are trimmed first, so a whitespace-only URL or package name fails here; when
        // the name is missing, the failure report carries an empty package name.
        if (apkUrl.isNullOrEmpty() || pkgName.isNullOrEmpty()) {
            InstallBridge.reportResult(context, pkgName.orEmpty(), false, "安装信息不完整")
            return
        }

        val svc = Intent(context, InstallService::class.java).apply {
            putExtra(InstallBridge.EXTRA_APK_URL, apkUrl)
            putExtra(InstallBridge.EXTRA_PKG_NAME, pkgName)
            // The SHA-256 is forwarded as-is and may be null; a missing version code becomes -1,
            // the same default that the status handling treats as no version.
            putExtra(InstallBridge.EXTRA_SHA256, intent.getStringExtra(InstallBridge.EXTRA_SHA256))
            putExtra(InstallBridge.EXTRA_VERCODE, intent.getIntExtra(InstallBridge.EXTRA_VERCODE, -1))
        }
        try {
            context.startForegroundService(svc)
        } catch (e: Exception) {
            // 前台服务起不来时退化为普通 startService，再不行就回报失败
            try {
                context.startService(svc)
            } catch (e2: Exception) {
                Log.e(TAG, "无法启动安装服务", e2)
                InstallBridge.reportResult(
                    context, pkgName, false, "现在无法安装，请稍后再试"
                )
            }
        }
    }

    /**
     * 系统安装器的状态回调：
     *  - STATUS_SUCCESS：安装成功，回报成功。
     *  - STATUS_PENDING_USER_ACTION：需要用户确认。有确认 Intent 就拉起确认；没有时若目标版本已装上
     *    则回报成功，否则回报失败“请在手机上完成确认”。
     *  - 其它：失败；若目标版本其实已装上则回报成功，否则回报失败原因。
     */
    private fun handleStatus(context: Context, intent: Intent) {
        val pkgName = intent.getStringExtra(InstallBridge.EXTRA_PKG_NAME) ?: ""
        // A missing EXTRA_STATUS defaults to STATUS_FAILURE, so such a broadcast goes down the
        // failure branch instead of being ignored.
        when (
            intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE
            )
        ) {
            PackageInstaller.STATUS_SUCCESS -> {
                // 安装成功。清掉可能残留的确认通知再回报。
                cancelConfirmNotification(context)
                InstallBridge.reportResult(context, pkgName, true, null)
            }
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // EXTRA_INTENT 有值就拉起确认；没有则按已装版本判断，不误报成功。
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                if (confirm != null) {
                    // No result is reported on this path; the requester hears nothing until
                    // another status broadcast arrives.
                    promptConfirmation(context, confirm)
                } else if (alreadyInstalled(context, intent)) {
                    cancelConfirmNotification(context)
                    InstallBridge.reportResult(context, pkgName, true, null)
                } else {
                    InstallBridge.reportResult(
                        context, pkgName, false, "请在手机上完成确认"
                    )
                }
            }
            else -> {
                // The raw installer message is only logged and passed to friendlyError, so
                // requesters receive a short fixed sentence rather than the system text.
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                Log.w(TAG, "安装失败: $pkgName ($msg)")
                // 虽报失败但目标版本已装上 → 按成功回报
                if (alreadyInstalled(context, intent)) {
                    InstallBridge.reportResult(context, pkgName, true, null)
                } else {
                    cancelConfirmNotification(context)
                    InstallBridge.reportResult(context, pkgName, false, friendlyError(msg))
                }
            }
        }
    }

    /** 判定目标包是否已装到请求的版本（版本号无效或查询失败时为 false）。 */
    private fun alreadyInstalled(context: Context, intent: Intent): Boolean {
        // Package and version are read from the status intent itself, so this check works only
        // when that intent carries EXTRA_PKG_NAME and EXTRA_VERCODE.
        val pkg = intent.getStringExtra(InstallBridge.EXTRA_PKG_NAME) ?: return false
        val want = intent.getIntExtra(InstallBridge.EXTRA_VERCODE, -1)
        // Example: want 12 with an installed longVersionCode of 12 or 15 gives true; want -1 or 0
        // gives false without a query; a package that is not installed makes getPackageInfo throw
        // and gives false.
        if (want <= 0) return false
        return try {
            val pi = context.packageManager.getPackageInfo(pkg, 0)
            pi.longVersionCode >= want
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 拉起系统安装确认页：先尝试直接 startActivity，随后再发一条通知，
     * 点通知经 PendingIntent 打开确认页。
     */
    private fun promptConfirmation(context: Context, confirm: Intent) {
        try {
            // The confirmation intent is copied before NEW_TASK is added, so the received intent
            // is left unchanged; the same copy is made again for the PendingIntent.
            context.startActivity(Intent(confirm).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            Log.w(TAG, "直接打开确认页失败，改用通知", e)
        }
        try {
            InstallService.ensureChannel(context)
            // With a fixed request code and FLAG_UPDATE_CURRENT, a later confirmation replaces the
            // extras of the earlier PendingIntent; FLAG_IMMUTABLE is required for PendingIntents
            // on Android 12 and later.
            val pi = PendingIntent.getActivity(
                context,
                CONFIRM_REQUEST_CODE,
                Intent(confirm).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val n = Notification.Builder(context, InstallService.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_install)
                .setContentTitle("学习机")
                .setContentText("有新应用等待家长确认安装，点这里确认")
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build()
            // Reusing CONFIRM_NOTIFICATION_ID means only one confirmation notification shows at a
            // time: a new one replaces the old, and cancelConfirmNotification removes it by the
            // same id.
            context.getSystemService(NotificationManager::class.java)
                ?.notify(CONFIRM_NOTIFICATION_ID, n)
        } catch (e: Exception) {
            Log.e(TAG, "发送确认通知失败", e)
        }
    }

    /** 取消之前发的确认通知，避免残留；出错时忽略。 */
    private fun cancelConfirmNotification(context: Context) {
        try {
            context.getSystemService(NotificationManager::class.java)
                ?.cancel(CONFIRM_NOTIFICATION_ID)
        } catch (e: Exception) {
            // 忽略
        }
    }

    /** 把失败原因翻译成一句大白话。 */
    private fun friendlyError(raw: String?): String = when {
        // Checks run in order using case-insensitive contains, and the first match wins; for
        // example, INSTALL_FAILED_INSUFFICIENT_STORAGE gives the storage message, and unmatched
        // text falls back to the generic sentence.
        raw == null -> "安装没有完成"
        raw.contains("INSUFFICIENT_STORAGE", true) -> "手机存储空间不足"
        raw.contains("VERSION_DOWNGRADE", true) -> "已经装了更新的版本"
        raw.contains("ABORTED", true) -> "本次没有完成确认"
        raw.contains("BLOCKED", true) -> "安装被系统安全设置拦下，请家长处理"
        else -> "安装没有完成"
    }

    companion object {
        private const val TAG = "InstallBridgeReceiver"

        /** 确认通知 id。 */
        private const val CONFIRM_NOTIFICATION_ID = 501

        /** 确认通知点击 PendingIntent 的 requestCode。 */
        private const val CONFIRM_REQUEST_CODE = 1001
    }
}
