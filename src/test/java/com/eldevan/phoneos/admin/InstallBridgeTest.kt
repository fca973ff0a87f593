/*
 * Checks the install bridge end to end by broadcasting install requests the way the store does and
 * collecting the two result broadcasts each request produces. The first is addressed to the store
 * package and the second to the talk package. The Host finishes committed PackageInstaller
 * sessions while the test waits. The test covers a catalog app that installs, a late status that
 * must still name its own app, and three refusals, each with its own error message.
 */
package com.eldevan.phoneos.admin

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import com.eldevan.phoneos.Stub
import com.eldevan.phoneos.host.Host
import com.eldevan.phoneos.remote.RemoteLinkService
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class InstallBridgeTest {
    /**
     * One Host per test instance; its settle loop commits sessions and delivers their statuses
     * while answers() waits.
     */
    private val host = Host()
    private val ctx = host.app

    /** Sends an install request as the store would and waits for the answers to the store and talk. */
    private fun request(url: String?, pkg: String?, sha: String? = null): List<Intent> {
        ctx.sendBroadcast(Intent(InstallBridge.ACTION_INSTALL_REQUEST)
            .putExtra(InstallBridge.EXTRA_APK_URL, url).putExtra(InstallBridge.EXTRA_PKG_NAME, pkg)
            .putExtra(InstallBridge.EXTRA_SHA256, sha).putExtra(InstallBridge.EXTRA_VERCODE, 1))
        return answers()
    }

    private fun answers(): List<Intent> {
        // The lambda reads the recorded broadcasts again on each call, because settle polls it
        // while new results arrive.
        val results = { shadowOf(ctx).broadcastIntents.filter { it.action == InstallBridge.ACTION_INSTALL_RESULT } }
        // Long.MAX_VALUE turns off the quiet-time exit, so the wait ends at two results or at
        // settle's own 30-second deadline.
        host.settle(Long.MAX_VALUE) { results().size >= 2 }
        // The returned intents are removed from the recorded broadcasts, so the next request
        // counts only its own answers and does not return early with old ones.
        return results().onEach { shadowOf(ctx).broadcastIntents.remove(it) }
    }

    @Test
    fun catalogAppIsInstalledAndOthersAreRefusedWithTheirMessage() {
        RemoteLinkService.setServerUrl(ctx, Stub.url)
        // The catalog comes from the stub server and is keyed by package, so each entry's apk_url
        // and sha256 can be fed back as a valid request.
        val catalog = JSONArray(Stub.call("/api/store/apps")).let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }.associateBy { it.getString("pkg") }
        }
        val talk = catalog.getValue("com.eldevan.talk")
        val done = request(talk.getString("apk_url"), "com.eldevan.talk", talk.getString("sha256"))
        assertEquals(listOf("com.eldevan.store", "com.eldevan.talk"), done.map { it.`package` })
        assertEquals(listOf(true, true), done.map { it.getBooleanExtra(InstallBridge.EXTRA_SUCCESS, false) })
        // getPackageInfo throws when the package is absent, so this line works as the assertion
        // that talk was installed.
        ctx.packageManager.getPackageInfo("com.eldevan.talk", 0)

        // A status that comes late, as after the user confirms, still names its own app once a
        // later install, in a new service instance, has committed.
        val sessions = ReflectionHelpers.getField<Map<Int, PackageInstaller.Session>>(shadowOf(ctx.packageManager.packageInstaller), "sessions")
        // Only talk's session exists at this point, so single() picks it; its status sender is
        // kept for reuse after the store install.
        val talkStatus = ReflectionHelpers.getField<IntentSender>(Shadow.extract(sessions.values.single()), "statusReceiver")
        val store = catalog.getValue("com.eldevan.store")
        request(store.getString("apk_url"), "com.eldevan.store", store.getString("sha256"))
        // The stale sender fires only after the store install has committed, and both answers must
        // still carry talk's package name.
        talkStatus.sendIntent(ctx, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
        assertEquals(listOf("com.eldevan.talk", "com.eldevan.talk"), answers().map { it.getStringExtra(InstallBridge.EXTRA_PKG_NAME) })

        // The hash is right but the URL is not the catalog's, and the refusal is expected in the
        // first answer.
        val wrong = request(Stub.url + "/evil.apk", "com.eldevan.talk", talk.getString("sha256"))
        assertEquals("应用来源不对，已停止安装", wrong[0].getStringExtra(InstallBridge.EXTRA_ERROR))
        assertEquals(false, wrong[0].getBooleanExtra(InstallBridge.EXTRA_SUCCESS, true))
        val missing = request(talk.getString("apk_url"), null)
        assertEquals("安装信息不完整", missing[0].getStringExtra(InstallBridge.EXTRA_ERROR))
        val unknown = request(talk.getString("apk_url"), "com.other")
        assertEquals("商店里没有这个应用", unknown[0].getStringExtra(InstallBridge.EXTRA_ERROR))
    }
}
