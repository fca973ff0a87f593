/*
 * Robolectric tests of the device-admin side. A provisioning-complete broadcast carrying a server
 * URL in the admin extras must store that URL for RemoteLinkService and start the setup wizard. An
 * app that is only an active admin, not device owner, must be refused Home and owner-only
 * restrictions, while lockNow still locks the device.
 */
package com.eldevan.phoneos.admin

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Looper
import android.os.PersistableBundle
import android.os.UserManager
import com.eldevan.phoneos.remote.RemoteLinkService
import com.eldevan.phoneos.setup.SetupWizardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdminReceiverTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun provisioningStoresTheServerAndOpensTheWizard() {
        ctx.sendBroadcast(Intent(android.app.admin.DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE)
            .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE,
                PersistableBundle().apply { putString(AdminReceiver.EXTRA_SERVER_URL, "http://parent.test:9000") }))
        // Idling the main looper delivers the broadcast before the checks run.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("http://parent.test:9000", RemoteLinkService.serverUrl(ctx))
        assertEquals(SetupWizardActivity::class.java.name, shadowOf(ctx).nextStartedActivity.component!!.className)
    }

    @Test
    fun plainAdminGetsNoOwnerPoliciesButCanLock() {
        // setActiveAdmin makes the app an admin without making it device owner.
        shadowOf(ctx.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(PolicyController.admin(ctx))
        PolicyController.applyRestrictions(ctx)
        assertFalse(PolicyController.applyAsHome(ctx))
        assertFalse(ctx.getSystemService(UserManager::class.java)!!.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET))
        PolicyController.lockNow(ctx)
        assertTrue(ctx.getSystemService(KeyguardManager::class.java)!!.isDeviceLocked)
    }
}
