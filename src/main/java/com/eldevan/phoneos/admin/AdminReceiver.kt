/*
 * Handles device-admin callbacks. Enabling, disabling and entering lock-task mode are only logged.
 * When provisioning completes, it reads an optional server address from the admin extras bundle,
 * passes it to RemoteLinkService, and then opens SetupWizardActivity. The two steps sit in
 * separate try blocks, so a missing or unreadable extras bundle still lets the wizard start.
 */
package com.eldevan.phoneos.admin

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent
import android.os.PersistableBundle
import android.util.Log
import com.eldevan.phoneos.remote.RemoteLinkService
import com.eldevan.phoneos.setup.SetupWizardActivity

/**
 * 设备管理员接收器（DeviceAdminReceiver）。
 *
 * 记录设备管理员的启用、关闭和锁定任务模式；开通完成时读取预配的服务器地址并拉起首启向导。
 */
class AdminReceiver : DeviceAdminReceiver() {

    override fun onEnabled(context: Context, intent: Intent) {
        // 设备管理员被启用。
        Log.i(TAG, "设备管理员已启用")
    }

    override fun onDisabled(context: Context, intent: Intent) {
        // 设备管理员被关闭。
        Log.w(TAG, "设备管理员已被关闭")
    }

    override fun onLockTaskModeEntering(context: Context, intent: Intent, pkg: String) {
        // 进入“锁定任务模式”时系统会回调此处，这里只做记录。
        Log.i(TAG, "进入锁定任务模式: $pkg")
    }

    /**
     * 开通完成：Intent 里可以带 EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE（管理员额外参数），
     * 其中若有服务器地址就预填；没有就跳过。之后拉起首启向导。
     */
    override fun onProfileProvisioningComplete(context: Context, intent: Intent) {
        Log.i(TAG, "开通完成（onProfileProvisioningComplete）")
        try {
            val extras: PersistableBundle? =
                intent.getParcelableExtra(EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE)
            val server = extras?.getString(EXTRA_SERVER_URL)
            // isNullOrBlank skips a missing key as well as an empty or whitespace value, so
            // setServerUrl is called only with a non-blank string.
            if (!server.isNullOrBlank()) {
                RemoteLinkService.setServerUrl(context, server)
                Log.i(TAG, "预配服务器地址: $server")
            }
        } catch (e: Exception) {
            Log.w(TAG, "读取预配信息失败: ${e.message}")
        }

        // 拉起首启向导。
        try {
            val launch = Intent(context, SetupWizardActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(launch)
        } catch (e: Exception) {
            Log.w(TAG, "拉起向导失败: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "AdminReceiver"

        private const val EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE =
            "android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE"
        const val EXTRA_SERVER_URL = "server_url"
    }
}
