/*
 * Keeps the foreground app within what Config allows. Window-state events and a polling runnable
 * both pass the package through the interface check and then guard, which either lets it through
 * or shows a notice and sends the device Home. The static live field exposes the connected
 * instance so kickIfForeground can act from elsewhere. ignorePackages starts with the system UI
 * and is filled from input-method settings, the launcher, the document picker and print packages.
 * It is filled at connect time and again at most every 5 seconds on a miss. Block notices are
 * debounced per package through lastBlockedPackage and lastBlockedAt.
 */
package com.eldevan.phoneos.guard

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.widget.Toast
import com.eldevan.phoneos.data.Config

class AppGuardService : AccessibilityService() {

    companion object {
        /**
         * Polling period of watcher, which rechecks the active window in case an event was missed.
         */
        private const val WATCH_MS = 15_000L

        /** 服务实例（连接后赋值，销毁后置空）。 */
        @Volatile var live: AppGuardService? = null

        /**
         * 若指定包正处于前台，立即拦回桌面并提示。
         */
        fun kickIfForeground(pkg: String, reason: String) {
            // Does nothing while no service instance is connected.
            val svc = live ?: return
            try {
                // A null root window gives a null package, which never matches, so no action is
                // taken.
                val cur = svc.rootInActiveWindow?.packageName?.toString()
                if (cur == pkg) {
                    Toast.makeText(svc, reason, Toast.LENGTH_LONG).show()
                    // Unlike guard, this path consults neither Config nor the debounce, and it
                    // shows the reason every time.
                    svc.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME)
                }
            } catch (e: Exception) { }
        }
    }

    // 防抖：同一目标包的连续事件只提示一次
    private var lastBlockedPackage: String? = null
    /**
     * elapsedRealtime value of the last shown notice, updated only when a notice is actually
     * shown.
     */
    private var lastBlockedAt: Long = 0L

    /** 输入法 / 选择器等系统界面，视为系统层放行，不拦截。 */
    private val ignorePackages = mutableSetOf(
        // 永远放行的核心系统界面
        "com.android.systemui",
    )
    private var lastIgnoreRefresh = 0L

    // 周期补检当前前台应用，补充无障碍事件
    private val handler = Handler(Looper.getMainLooper())
    private val watcher = object : Runnable {
        override fun run() {
            try {
                val cur = rootInActiveWindow?.packageName?.toString()
                // Skips this app and interface packages, just as onAccessibilityEvent does, so
                // both paths decide alike.
                if (cur != null && cur != packageName && !isInterfacePackage(cur)) {
                    guard(cur)
                }
            } catch (e: Exception) { }
            // Rescheduled in every run, even after an exception, so polling goes on until
            // onDestroy removes it.
            handler.postDelayed(this, WATCH_MS)
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        live = this
        // 从系统真实值预热忽略包，避免首次切换输入法被误拦
        refreshIgnorePackages()
        // Removing first keeps a repeated connect from stacking two watcher loops.
        handler.removeCallbacks(watcher)
        handler.postDelayed(watcher, WATCH_MS)
    }

    override fun onDestroy() {
        handler.removeCallbacks(watcher)
        // Clears live only while it still points to this instance, so a newer connected instance
        // is not wiped.
        if (live === this) live = null
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event == null) return
        // Only window-state changes, such as a new activity or dialog showing, are checked.
        if (event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return

        val pkg = event.packageName?.toString() ?: return
        if (pkg == packageName) return

        // 永远放行的系统界面（输入法、选择器等）
        if (isInterfacePackage(pkg)) return

        guard(pkg)
    }

    /** 当前允许则放行，否则提示并返回桌面。 */
    private fun guard(pkg: String) {
        if (Config.isAllowedNow(this, pkg)) {
            // Allowing a package resets its debounce. For example, if A is blocked at 0 s, allowed
            // at 3 s and blocked at 4 s, the notice shows again.
            if (lastBlockedPackage == pkg) lastBlockedPackage = null
            return
        }

        // 防抖：同一个被拦包 10 秒内只提示一次，避免反复刷屏。
        val now = SystemClock.elapsedRealtime()
        // Example: X blocked at 0 ms shows a notice. X again at 6 000 ms only goes Home. At 11 000
        // ms the gap exceeds 10 000, so the notice shows again. A different package starts a new
        // window at once.
        if (lastBlockedPackage != pkg || now - lastBlockedAt > 10_000) {
            lastBlockedPackage = pkg
            lastBlockedAt = now
            val label = labelOf(pkg)
            val notice = Config.blockNotice(this, pkg, label)
            // An empty notice from Config suppresses the toast, but the Home action still follows.
            if (notice.isNotEmpty()) Toast.makeText(this, notice, Toast.LENGTH_LONG).show()
        }

        performGlobalAction(GLOBAL_ACTION_HOME)
    }

    private fun labelOf(pkg: String): String {
        return try {
            // Falls back to the package name when the app is missing or its label cannot be read.
            val info = packageManager.getApplicationInfo(pkg, 0)
            packageManager.getApplicationLabel(info).toString()
        } catch (e: Exception) { pkg }
    }

    override fun onInterrupt() {}

    /** 包是否属于"系统界面"透明放行集。 */
    private fun isInterfacePackage(pkg: String): Boolean {
        if (pkg in ignorePackages) return true
        // 节流刷新：避免每个事件都查 Settings
        val now = SystemClock.elapsedRealtime()
        // Refreshes only when a package misses the set, at most once per 5 000 ms. Entries are
        // only ever added, never removed.
        if (now - lastIgnoreRefresh > 5_000) {
            lastIgnoreRefresh = now
            refreshIgnorePackages()
        }
        return pkg in ignorePackages
    }

    private fun refreshIgnorePackages() {
        // Both settings hold component names in package/class form, with ':' separating the
        // enabled list, so the text before '/' is the package.
        try {
            // 从系统配置读取当前默认输入法
            Settings.Secure.getString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
                ?.substringBefore('/')?.takeIf { it.isNotBlank() }?.let { ignorePackages.add(it) }

            // 把所有"已启用的输入法"都纳入放行
            Settings.Secure.getString(contentResolver, Settings.Secure.ENABLED_INPUT_METHODS)
                ?.split(':')
                ?.mapNotNull { it.substringBefore('/').takeIf { s -> s.isNotBlank() } }
                ?.forEach { ignorePackages.add(it) }

            // 当前桌面启动器
            packageManager.resolveActivity(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0
            )?.activityInfo?.packageName?.let { ignorePackages.add(it) }

            // 系统文件选择器
            val openDoc = Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
            packageManager.resolveActivity(openDoc, 0)?.activityInfo?.packageName
                ?.takeIf { it.isNotBlank() }?.let { ignorePackages.add(it) }

            // 打印相关系统组件
            ignorePackages.add("com.android.printspooler")
            // Printing opens these system screens on top of apps, so they are allowed and a print
            // job is not cut short by a Home action.
            ignorePackages.add("com.android.bips")
        } catch (e: Exception) { }
    }
}
