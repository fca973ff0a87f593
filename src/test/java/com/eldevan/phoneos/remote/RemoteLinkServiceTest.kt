/*
 * Pairs the remote link with the stub server and sends five parent commands through it. It waits
 * until the device has reported a result for each, then checks the reported events and the device
 * state: locked, paused, one app blocked and one temporarily blocked.
 */
package com.eldevan.phoneos.remote

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import com.eldevan.phoneos.Stub
import com.eldevan.phoneos.admin.PolicyController
import com.eldevan.phoneos.data.Config
import com.eldevan.phoneos.host.Host
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemoteLinkServiceTest {
    @Test
    fun parentCommandsChangeTheDeviceAndComeBackAsEvents() {
        val host = Host()
        val ctx = host.app
        // An active device admin is required here for the lock command to lock the keyguard.
        shadowOf(ctx.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(PolicyController.admin(ctx))
        Config.setEnabled(ctx, true)
        host.installApp("com.game.fun", "游戏")
        RemoteLinkService.setServerUrl(ctx, Stub.url)
        RemoteLinkService.prefs(ctx).edit().putBoolean("enabled", true).apply()
        // The event is queued before the service starts, so it must be the first event the server
        // sees.
        RemoteLinkService.queueEvent(ctx, "hello", JSONObject().put("n", 1))
        RemoteLinkService.start(ctx)
        // The device code is known only after the service has registered with the server, and each
        // command below must name it.
        host.settle(Long.MAX_VALUE) { RemoteLinkService.deviceCode(ctx) != null }
        val device = RemoteLinkService.deviceCode(ctx)!!
        // The last temp_block has no package or minutes and is the one command expected to fail.
        for (cmd in listOf(JSONObject().put("type", "lock"), JSONObject().put("type", "pause"),
                JSONObject().put("type", "app_policy").put("pkg", "com.game.fun").put("policy", "blocked"),
                JSONObject().put("type", "temp_block").put("pkg", "com.study.math").put("minutes", 20),
                JSONObject().put("type", "temp_block")))
            Stub.call("/api/parent/command", cmd.put("device_code", device))
        val seen = { JSONObject(Stub.call("/api/parent/device?device_code=$device")) }
        // Splitting on "command_result" gives six pieces when it occurs five times, once per
        // command.
        host.settle(Long.MAX_VALUE) { seen().getJSONArray("events").toString().split("command_result").size == 6 }
        val events = seen().getJSONArray("events")
        assertEquals("hello", events.getJSONObject(0).getString("type"))
        // Events 1 to 5 follow the hello event in command order; only the incomplete temp_block
        // reports ok false.
        assertEquals(listOf(true, true, true, true, false),
            (1..5).map { events.getJSONObject(it).getJSONObject("data").getBoolean("ok") })
        assertTrue(ctx.getSystemService(KeyguardManager::class.java)!!.isDeviceLocked)
        assertFalse(Config.isEnabled(ctx))
        assertEquals(Config.POLICY_BLOCKED, Config.policyOf(ctx, "com.game.fun"))
        assertTrue(Config.isTempBlocked(ctx, "com.study.math"))
        assertTrue(seen().getJSONObject("state").toString().contains("com.study.math"))
    }
}
