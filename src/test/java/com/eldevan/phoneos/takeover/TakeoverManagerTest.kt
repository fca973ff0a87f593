/*
 * Checks two parts of TakeoverManager: the ordering and filtering of its takeover candidates, and
 * how an uninstall follows the installer's status broadcasts. In the candidate list, the apps to
 * uninstall come first, then the app to hide. System, protected and input-method apps are left
 * out, and a remote uninstall of a protected app is refused.
 */
package com.eldevan.phoneos.takeover

import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import com.eldevan.phoneos.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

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
        // Listing com.ime.keys as an enabled input method is what keeps it out of the candidates
        // and makes its remote uninstall fail.
        Settings.Secure.putString(ctx.contentResolver, "enabled_input_methods", "com.ime.keys/.Keys")
        // Two user apps are uninstalled in the order installed, then the system market is hidden;
        // the system clock and the protected packages are absent.
        assertEquals(listOf("com.ss.android.ugc.aweme" to "uninstall", "com.game.fun" to "uninstall", "com.huawei.appmarket" to "hide"),
            TakeoverManager.candidates(ctx).map { it.pkg to it.action })
        assertFalse(TakeoverManager.remoteAction(ctx, "uninstall_app", "com.ime.keys", null))
    }

    @Test
    fun uninstallOpensTheConfirmationAndCountsTheStatusThatFollowsIt() {
        val host = Host()
        val ctx = host.app
        host.installApp("com.game.fun", "游戏")
        var removed: Boolean? = null
        // uninstall runs on its own thread because it does not return until a final status
        // arrives.
        val worker = Thread { removed = TakeoverManager.uninstall(ctx, "com.game.fun") }.apply { start() }
        val installer = shadowOf(ctx.packageManager.packageInstaller)
        var status = installer.getLastUninstalledStatusReceiver("com.game.fun")
        // The status receiver exists only once the worker has asked for the uninstall, so the test
        // polls for it.
        while (status == null) { Thread.sleep(10); status = installer.getLastUninstalledStatusReceiver("com.game.fun") }
        val confirm = Intent(Intent.ACTION_UNINSTALL_PACKAGE)
        // A pending-user-action status carries the confirmation intent, which the app must start
        // as an activity.
        status.sendIntent(ctx, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm), null, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(confirm.action, shadowOf(ctx).nextStartedActivity?.action)
        // An aborted status is final, so the worker returns and reports the package as not
        // removed.
        status.sendIntent(ctx, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED), null, null)
        shadowOf(Looper.getMainLooper()).idle()
        worker.join()
        assertEquals(false, removed)
    }
}
