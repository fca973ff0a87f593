/*
 * Starts from a device-owner state with kid home and the remote link switched on, delivers
 * BOOT_COMPLETED, and runs the main looper. It then checks that the boot handling restored four
 * things: the factory-reset restriction, the block on uninstalling this app, the kid home as
 * persistent preferred home, and a start of the remote link service.
 */
package com.eldevan.phoneos.boot

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.os.UserManager
import com.eldevan.phoneos.KidHomeActivity
import com.eldevan.phoneos.admin.PolicyController
import com.eldevan.phoneos.data.Config
import com.eldevan.phoneos.remote.RemoteLinkService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    @Test
    fun ownerReappliesRestrictionsUninstallBlockHomeAndLinkAfterBoot() {
        val ctx = RuntimeEnvironment.getApplication()
        val dpm = ctx.getSystemService(DevicePolicyManager::class.java)!!
        // Device owner must be set before the broadcast; the restrictions checked below depend on
        // it.
        shadowOf(dpm).setDeviceOwner(PolicyController.admin(ctx))
        Config.setKidHome(ctx, true)
        RemoteLinkService.prefs(ctx).edit().putBoolean("enabled", true).apply()
        ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Idling the main looper runs the boot receiver and anything it posts before the
        // assertions read the result.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ctx.getSystemService(UserManager::class.java)!!.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET))
        assertTrue(dpm.isUninstallBlocked(PolicyController.admin(ctx), ctx.packageName))
        val homes = ArrayList<ComponentName>()
        shadowOf(ctx.packageManager).getPersistentPreferredActivities(ArrayList<IntentFilter>(), homes, ctx.packageName)
        assertEquals(listOf(ComponentName(ctx, KidHomeActivity::class.java)), homes)
        // nextStartedService is the first recorded service start, so RemoteLinkService must be the
        // first service the boot handling starts.
        assertEquals(RemoteLinkService::class.java.name, shadowOf(ctx).nextStartedService.component!!.className)
    }
}
