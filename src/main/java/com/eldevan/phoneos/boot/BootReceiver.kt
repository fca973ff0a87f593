/*
 * Re-applies policies and restarts the remote link after each boot. Restrictions, the self
 * uninstall block and the home override chosen by Config.kidHomeOn run only when the app is device
 * owner. The service restart depends only on its own switch.
 */
package com.eldevan.phoneos.boot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.eldevan.phoneos.admin.PolicyController
import com.eldevan.phoneos.data.Config
import com.eldevan.phoneos.remote.RemoteLinkService

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action delivered to this receiver is ignored.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        if (PolicyController.isDeviceOwner(context)) {
            PolicyController.applyRestrictions(context)
            // 开机时禁止卸载本应用
            PolicyController.blockUninstall(context, context.packageName, true)
            if (Config.kidHomeOn(context)) PolicyController.applyAsHome(context)
            else PolicyController.clearHome(context)
        }
        // 按开关恢复远程连接服务
        if (RemoteLinkService.isEnabled(context)) RemoteLinkService.start(context)
    }
}
