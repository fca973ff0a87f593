/*
 * Turns a phone into a dedicated study device by sorting installed packages into uninstall or hide
 * candidates, carrying out the chosen ones, and running single remote commands. candidates
 * classifies each unprotected package against the fixed lists. execute installs the required apps
 * from the server catalog, hides the app market, then works through the selection. remoteAction
 * dispatches one command. Every path checks isProtected first, hiding needs this app to be device
 * owner, and installs and uninstalls block for seconds, so execute and remoteAction must run off
 * the main thread; progress is posted back to the main looper.
 */
package com.eldevan.phoneos.takeover

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInstaller
import android.os.Build
import android.provider.Settings
import com.eldevan.phoneos.admin.AdminReceiver
import com.eldevan.phoneos.admin.InstallBridge
import com.eldevan.phoneos.admin.InstallService
import com.eldevan.phoneos.data.Config
import com.eldevan.phoneos.remote.RemoteLinkService
import org.json.JSONArray
import org.json.JSONObject

/**
 * 学习机接管管家：让家长把手机变专用学习机——装好必装应用、卸载干扰应用、隐藏卸不掉的预装应用。
 * 自身 / 桌面 / 设置 / 系统关键包 / 已启用的输入法 绝不动。
 *
 *  - 卸载：PackageInstaller.uninstall，等状态广播，超时则看包是否已消失
 *  - 隐藏 = setApplicationHidden（Device Owner）
 *  - remoteAction：远程动作的单机执行器
 */
object TakeoverManager {

    // ── 分类表（作用于已安装的包）──
    /** 第三方娱乐/社交刷时长工具 → 卸载 */
    private val THIRD_PARTY = setOf(
        "com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.lite", "com.smile.gifmaker",
        "com.kwai.video", "com.kwai.video.letgo", "com.xunmeng.pinduoduo", "com.taobao.taobao",
        "com.jingdong.app.mall", "com.taobao.idlefish", "com.xingin.xhs",
        "com.ss.android.article.news", "com.ss.android.article.lite", "com.tencent.news",
        "com.baidu.searchbox", "com.baidu.BaiduMap", "com.eg.android.AlipayGphone",
        "com.sina.weibo", "tv.danmaku.bili")

    /** 华为预装的应用商店、视频/阅读/音乐、游戏、浏览器、商城与服务、助理、搜索等 + 打印推荐服务。
     *  这些用 setApplicationHidden 隐藏。 */
    val HUAWEI_HIDE: Set<String> = setOf(
        // 应用/游戏商店
        "com.huawei.appmarket",
        // 视频 / 阅读 / 音乐
        "com.huawei.himovie", "com.huawei.himovie.lite", "com.huawei.himovie.partner1",
        "com.huawei.himovie.partner2", "com.huawei.music",
        "com.huawei.hwread", "com.huawei.hwread.dz.local", "com.huawei.hwread.al",
        "com.huawei.gamebox",
        // 浏览器 / 快应用
        "com.huawei.browser", "com.huawei.browser.fa", "com.huawei.fastapp",
        // 商城 / 教育 / 智能家居 / 钱包 / 服务
        "com.vmall.client", "com.huawei.educenter", "com.huawei.intelligent",
        "com.huawei.smarthome", "com.huawei.wallet", "com.huawei.phoneservice",
        "com.huawei.lives",
        "com.huawei.videoeditor", "com.huawei.ohos.videoeditor", "com.huawei.himovie.local",  // 视频剪辑
        "com.huawei.magazine",
        // AI 助理
        "com.huawei.vassistant",
        // 搜索
        "com.huawei.search", "com.huawei.searchservice", "com.huawei.ohos.search",
        // 打印后台服务推荐应用
        "com.android.printservice.recommendation")

    // 必须保护（绝不卸载/隐藏）：自身、kid 应用、桌面、设置、系统核心、已启用的输入法
    private val PROTECTED_EXACT = setOf(
        "com.eldevan.phoneos", "com.eldevan.talk", "com.eldevan.store",
        "com.aitutor.hippo", "com.huawei.hwid", "com.huawei.android.launcher",
        "com.huawei.android.launcher.uniedit", "com.huawei.thememanager")
    /**
     * Matched with startsWith, so each entry also covers any package whose name begins with it,
     * for example a settings add-on under the settings package name.
     */
    private val PROTECTED_PREFIXES = listOf(
        "com.android.systemui", "com.android.settings", "com.android.contacts",
        "com.android.mms", "com.android.phone", "com.android.incallui", "com.android.provision",
        "com.android.inputmethod", "com.huawei.contacts", "com.huawei.camera",
        "com.huawei.phone", "com.huawei.systemmanager", "com.huawei.securitymgr",
        "com.huawei.android.totemweather")

    /**
     * A package is protected if it is in the exact set, starts with a protected prefix, or belongs
     * to an enabled input method, so that the keyboard is never removed.
     */
    fun isProtected(context: Context, pkg: String): Boolean {
        if (pkg in PROTECTED_EXACT) return true
        if (PROTECTED_PREFIXES.any { pkg.startsWith(it) }) return true
        // 已启用的输入法
        val ims = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_INPUT_METHODS) ?: ""
        // The setting is a colon-separated list of IME component ids such as "a.b.ime/.Svc", and
        // the part before '/' is the package. Blank entries are skipped because every string
        // starts with "", and a missing setting splits to [""], which would otherwise protect
        // every package.
        return ims.split(':').any { it.substringBefore('/').isNotBlank() && pkg.startsWith(it.substringBefore('/')) }
    }

    /** 一条勾选项 */
    data class Candidate(val pkg: String, val label: String, val action: String) // "uninstall"|"hide"

    /** 扫描已装包 → 卸载/隐藏候选（不含 protected）。纯读，不改设备。 */
    fun candidates(context: Context): List<Candidate> {
        val pm = context.packageManager
        val out = mutableListOf<Candidate>()
        val seen = HashSet<String>()
        /**
         * Flags 0 lists every installed application, system ones included, so the when below
         * decides which of them become candidates.
         */
        for (ai in pm.getInstalledApplications(0)) {
            val pkg = ai.packageName
            if (isProtected(context, pkg)) continue
            val label = ai.loadLabel(pm).toString()
            when {
                // The named lists are checked first, so a listed system app still becomes a
                // candidate. Any other package becomes one only if it is non-system and has a
                // launcher entry.
                pkg in THIRD_PARTY -> { out += Candidate(pkg, label, "uninstall"); seen += pkg }
                pkg in HUAWEI_HIDE -> { out += Candidate(pkg, label, "hide"); seen += pkg }
                (ai.flags and ApplicationInfo.FLAG_SYSTEM) == 0 &&
                    pm.getLaunchIntentForPackage(pkg) != null ->
                    out += Candidate(pkg, label, "uninstall")   // 泛第三方默认删
            }
        }
        /**
         * Sorting on a Boolean puts false before true, which places uninstall items first. The
         * sort is stable, so scan order is kept within each group.
         */
        return out.sortedBy { it.action != "uninstall" }   // 卸载排前、隐藏在后
    }

    /** 执行：先装必装（小店 + AI 助手），再处理勾选的卸载/隐藏。progress 逐条回调。 */
    interface Progress { fun onUpdate(text: String); fun onDone(summary: String, failed: List<String>) }

    /**
     * The whole run is synchronous and can take up to 30 s per missing install and 15 s per
     * uninstall. Callbacks are always posted to the main looper, and onDone is posted last.
     */
    fun execute(context: Context, selected: List<Candidate>, progress: Progress) {
        var ok = 0; var hid = 0; val failed = mutableListOf<String>()
        val main = android.os.Handler(android.os.Looper.getMainLooper())
        fun report(s: String) = main.post { progress.onUpdate(s) }
        // 必装：应用商店 + AI 辅导。装失败不致命（计入 failed，继续）
        for (pkg in listOf("com.eldevan.store", "com.eldevan.talk")) {
            if (!isInstalled(context, pkg)) {
                report("正在安装 ${labelOf(context, pkg)} …")
                // ok counts successful installs as well as uninstalls. A failed install is
                // reported under labelOf, which falls back to the package name because the app is
                // absent.
                if (installFromCatalog(context, pkg)) ok++ else failed += labelOf(context, pkg)
            }
        }
        // 应用市场单独处理：隐藏而非卸载，不计入隐藏数
        report("正在关闭应用市场 …")
        // Only hidden if installed. A failure is added to failed, but a success is not counted in
        // hid. The app market is also in HUAWEI_HIDE, so if it was ticked it is hidden again below
        // and counted then.
        for (pkg in listOf("com.huawei.appmarket")) {
            if (!isInstalled(context, pkg)) continue
            if (!hide(context, pkg)) failed += labelOf(context, pkg)
        }
        // 勾选项
        for ((i, item) in selected.withIndex()) {
            report("正在处理 ${item.label}（${i + 1}/${selected.size}）…")
            // Any action other than "hide" is treated as uninstall.
            val success = if (item.action == "hide") hide(context, item.pkg)
                          else uninstall(context, item.pkg)
            if (success) { if (item.action == "hide") hid++ else ok++ } else failed += item.label
        }
        // For example, with ok=3, hid=2 and one failure, the result is "已清除 3 项，隐藏 2 项，未成功 1 项".
        // The suffix is omitted when nothing failed.
        val summary = "已清除 $ok 项，隐藏 $hid 项" + if (failed.isEmpty()) "" else "，未成功 ${failed.size} 项"
        main.post { progress.onDone(summary, failed) }
    }

    /**
     * Returns the package name itself when the package is not installed or the lookup throws.
     */
    private fun labelOf(context: Context, pkg: String): String = try {
        val pm = context.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
    } catch (_: Exception) { pkg }

    /** 包是否已装。 */
    fun isInstalled(context: Context, pkg: String): Boolean = try {
        // Any exception, including the not-found one, counts as not installed.
        context.packageManager.getPackageInfo(pkg, 0); true
    } catch (_: Exception) { false }

    // ── 隐藏（Device Owner setApplicationHidden）──────────────────
    fun hide(context: Context, pkg: String): Boolean {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // Without device owner rights the method returns false without calling DPM. Otherwise it
        // returns the result of setApplicationHidden, and an exception gives false.
        if (!dpm.isDeviceOwnerApp(context.packageName)) return false
        return try { dpm.setApplicationHidden(ComponentName(context, AdminReceiver::class.java), pkg, true) }
        catch (_: Exception) { false }
    }

    /**
     * Mirror of hide with hidden=false, under the same device-owner requirement.
     */
    fun unhide(context: Context, pkg: String): Boolean {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        if (!dpm.isDeviceOwnerApp(context.packageName)) return false
        return try { dpm.setApplicationHidden(ComponentName(context, AdminReceiver::class.java), pkg, false) }
        catch (_: Exception) { false }
    }

    // ── 卸载（protected 不卸载；等待后包不在则视为成功）────────────────
    fun uninstall(context: Context, pkg: String): Boolean {
        // Protection is checked here as well, so callers that skip candidates cannot remove a
        // protected package.
        if (isProtected(context, pkg)) return false
        return try {
            // 用 PackageInstaller 的状态广播拿结果；最多等 15 秒
            var ok = false
            val latch = java.util.concurrent.CountDownLatch(1)
            val action = "com.eldevan.phoneos.action.TAKEOVER_UNINSTALL_RESULT"
            val recv = object : BroadcastReceiver() {
                override fun onReceive(c: Context, i: Intent?) {
                    val st = i?.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                        ?: PackageInstaller.STATUS_FAILURE
                    // On pending user action the system's confirmation page is opened and the
                    // status that follows it is awaited. A missing intent or status falls back to
                    // failure.
                    val confirm = i?.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    if (st == PackageInstaller.STATUS_PENDING_USER_ACTION && confirm != null) {
                        try { c.startActivity(Intent(confirm).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return }
                        catch (_: Exception) {}
                    }
                    ok = (st == PackageInstaller.STATUS_SUCCESS)
                    latch.countDown()
                }
            }
            // The receiver is registered before uninstall starts, so a fast status broadcast
            // cannot be missed. API 33+ takes an export flag, and this receiver is not exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(recv, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
            } else context.registerReceiver(recv, IntentFilter(action))
            try {
                val statusIntent = Intent(action).setPackage(context.packageName)
                // The request code is the package's hashCode, so different packages get separate
                // PendingIntents. FLAG_UPDATE_CURRENT refreshes one that is reused for the same
                // package. It is mutable so that the system can add the status extras.
                val pi = PendingIntent.getBroadcast(context, pkg.hashCode(), statusIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
                context.packageManager.packageInstaller.uninstall(pkg, pi.intentSender)
                latch.await(15, java.util.concurrent.TimeUnit.SECONDS)
                // Success is the broadcast verdict or the package being gone. This also covers a
                // timeout where the removal still went through.
                ok || !isInstalled(context, pkg)
            } finally {
                // Unregistering happens whether the uninstall succeeds, times out or throws, so
                // each call leaves no receiver behind.
                try { context.unregisterReceiver(recv) } catch (_: Exception) {}
            }
        } catch (_: Exception) { false }
    }

    // ── 安装（小店 + AI 助手）——从服务器商店目录拉取 ──────

    /**
     * 从服务器商店目录查 pkg 的 APK 地址 + sha256，交给 InstallService 安装，最多等 30 秒看是否装上。
     * 找不到条目 / 没有 apk_url / 出错 → false。
     */
    fun installFromCatalog(context: Context, pkg: String): Boolean {
        // Fails early when the catalog has no entry or no apk_url. A missing sha256 is passed on
        // as an empty string, and a missing vercode as -1.
        val entry = fetchCatalogEntry(context, pkg) ?: return false
        val apkUrl = entry.optString("apk_url")
        val sha = entry.optString("sha256")
        if (apkUrl.isEmpty()) return false
        val svc = Intent(context, InstallService::class.java).apply {
            putExtra(InstallBridge.EXTRA_APK_URL, apkUrl)
            putExtra(InstallBridge.EXTRA_PKG_NAME, pkg)
            putExtra(InstallBridge.EXTRA_SHA256, sha)
            putExtra(InstallBridge.EXTRA_VERCODE, entry.optInt("vercode", -1))
        }
        return try {
            context.startForegroundService(svc)
            // 轮询包是否出现（InstallService 异步；最多 30s）
            val deadline = android.os.SystemClock.elapsedRealtime() + 30_000
            while (android.os.SystemClock.elapsedRealtime() < deadline) {
                if (isInstalled(context, pkg)) return true
                Thread.sleep(1000)
            }
            isInstalled(context, pkg)
        } catch (_: Exception) { false }
    }

    private fun fetchCatalogEntry(context: Context, pkg: String): JSONObject? {
        // 阻塞的网络请求，需在后台线程调用。
        var conn: java.net.HttpURLConnection? = null
        return try {
            val url = java.net.URL(RemoteLinkService.serverUrl(context) + "/api/store/apps")
            conn = (url.openConnection() as java.net.HttpURLConnection).apply {
                connectTimeout = 10_000; readTimeout = 15_000
            }
            // A non-2xx response gives null. The finally block still disconnects on this early
            // return.
            if (conn.responseCode !in 200..299) return null
            val txt = conn.inputStream.bufferedReader().use { it.readText() }
            // The body must be a JSON array of objects. The first object whose "pkg" equals pkg is
            // returned, and a parse error gives null.
            val arr = JSONArray(txt)
            for (i in 0 until arr.length()) {
                val e = arr.getJSONObject(i)
                if (e.optString("pkg") == pkg) return e
            }
            null
        } catch (_: Exception) { null } finally { conn?.disconnect() }
    }

    // ── 远程动作执行器 ──
    // action: hide_app / unhide_app / uninstall_app / app_policy({policy: blocked|free|study})
    // 返回是否成功。
    fun remoteAction(context: Context, action: String, pkg: String, policy: String?): Boolean {
        // Empty or protected packages are refused before any dispatch.
        if (pkg.isEmpty() || isProtected(context, pkg)) return false
        // app_policy stores the mapped Config policy, then hides or unhides. It returns true once
        // the policy is stored, whatever hide or unhide returns. An unknown policy or action gives
        // false.
        return when (action) {
            "hide_app" -> hide(context, pkg)
            "unhide_app" -> unhide(context, pkg)
            "uninstall_app" -> uninstall(context, pkg)
            "app_policy" -> when (policy) {
                "blocked" -> { Config.setPolicy(context, pkg, "blocked"); hide(context, pkg); true }  // 屏蔽的隐藏
                "free" -> { Config.setPolicy(context, pkg, "free_only"); unhide(context, pkg); true }  // 解开隐藏
                "study" -> { Config.setPolicy(context, pkg, "always"); unhide(context, pkg); true }    // 学习应用恢复可见
                else -> false
            }
            else -> false
        }
    }
}
