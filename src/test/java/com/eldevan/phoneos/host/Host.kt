package com.eldevan.phoneos.host

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.app.AlertDialog
import android.app.AppOpsManager
import android.app.PendingIntent
import android.app.Service
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.eldevan.phoneos.admin.PolicyController
import com.eldevan.phoneos.guard.AppGuardService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/**
 * Stand-in for the part of Android that Robolectric leaves to its caller: it runs the activities
 * and services the app starts, plays the system pages the wizard opens (the user grants what they
 * ask), finishes PackageInstaller installs and uninstalls, and tells the app guard which app came
 * to the front. Used by the start (Start) and by the tests.
 */
class Host(private val log: (String) -> Unit = {}) {
    val app = RuntimeEnvironment.getApplication()!!
    /**
     * Made here, on the main thread, before any of the app's worker threads run: the framework
     * makes the installer on first use without a lock, Robolectric keeps sessions and uninstalls
     * per instance, and a worker racing the main thread could end up with an installer of its own.
     */
    private val installer = app.packageManager.packageInstaller
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val services = HashMap<String, Service>()
    private val sessionsDone = HashSet<Int>()
    private var toasts = ShadowToast.shownToastCount()
    val top: Activity? get() = stack.lastOrNull()?.get()

    /** Lets the app run (worker threads, the main looper, the clock) until [until] or [ms] of quiet. */
    fun settle(ms: Long = 1500, until: () -> Boolean = { false }) {
        var quietSince = System.currentTimeMillis()
        val deadline = quietSince + 30_000
        while (!until() && System.currentTimeMillis() - quietSince < ms && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (step()) quietSince = System.currentTimeMillis() else Thread.sleep(50)
        }
    }

    private fun step(): Boolean {
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount(); log("(提示) " + ShadowToast.getTextOfLatestToast())
        }
        shadowOf(app).nextStartedActivity?.let { open(it); return true }
        shadowOf(app).nextStartedService?.let { runService(it); return true }
        if (finishInstalls()) return true
        val gone = stack.filter { it.get().isFinishing }
        if (gone.isEmpty()) return false
        val wasTop = stack.last() in gone
        gone.forEach { if (it === stack.last()) it.pause().stop(); it.destroy(); stack.remove(it) }
        if (wasTop) stack.lastOrNull()?.restart()?.start()?.resume()
        return true
    }

    fun open(intent: Intent) {
        val cls = intent.component?.takeIf { it.packageName == app.packageName }?.className
        if (cls != null) {
            stack.lastOrNull()?.pause()?.stop()
            @Suppress("UNCHECKED_CAST")
            stack += Robolectric.buildActivity(Class.forName(cls) as Class<Activity>, intent).setup()
            return
        }
        val other = intent.component?.packageName ?: intent.`package`
        log("(系统) 打开 " + (other ?: intent.action) + " " + (intent.dataString ?: ""))
        val admin = PolicyController.admin(app)
        when (intent.action) {
            Settings.ACTION_ACCESSIBILITY_SETTINGS -> enableGuard()
            Settings.ACTION_USAGE_ACCESS_SETTINGS -> shadowOf(app.getSystemService(AppOpsManager::class.java))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
            DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN ->
                shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(admin)
            else -> if (other != null) front(other)
        }
        comeBack()
    }

    /** The user comes back to the app from elsewhere. */
    fun comeBack() { stack.lastOrNull()?.pause()?.resume() }

    /** The user turns the app guard on in the accessibility settings, and the system binds it. */
    fun enableGuard() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, AppGuardService::class.java).flattenToString())
        val guard = Robolectric.buildService(AppGuardService::class.java).create().get()
        ReflectionHelpers.callInstanceMethod<Any>(guard, "onServiceConnected")
    }

    /** Another app's window comes to the front, as the system reports it to the app guard. */
    fun front(pkg: String) {
        val guard = AppGuardService.live ?: return
        val actions = shadowOf(guard).globalActionsPerformed.size
        guard.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg })
        if (shadowOf(guard).globalActionsPerformed.drop(actions).contains(AccessibilityService.GLOBAL_ACTION_HOME)) home()
    }

    /**
     * Home: the persistent preferred home when one is set (the kid home), else the system's own.
     * A home already in front stays the one instance, as Android brings its task forward.
     */
    fun home() {
        log("(系统) 回到桌面")
        val homes = ArrayList<ComponentName>()
        shadowOf(app.packageManager).getPersistentPreferredActivities(ArrayList<IntentFilter>(), homes, app.packageName)
        homes.firstOrNull()?.takeIf { it.className != top?.javaClass?.name }?.let { open(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setComponent(it)) }
    }

    private fun runService(intent: Intent) {
        val name = intent.component?.className ?: return
        services[name]?.takeIf { shadowOf(it).isStoppedBySelf }?.let { it.onDestroy(); services.remove(name) }
        @Suppress("UNCHECKED_CAST")
        val svc = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create().get() }
        svc.onStartCommand(intent, 0, 1)
    }

    /** Installs each committed session's package and each requested uninstall, then reports as the system does. */
    private fun finishInstalls(): Boolean {
        val sessions = ReflectionHelpers.getField<Map<Int, PackageInstaller.Session>>(shadowOf(installer), "sessions")
        for ((id, session) in sessions.toMap()) {
            val sender = ReflectionHelpers.getField<IntentSender?>(Shadow.extract(session), "statusReceiver")
            if (sender == null || !sessionsDone.add(id)) continue
            val pi = ReflectionHelpers.getField<PendingIntent>(sender, "pendingIntent")
            val pkg = shadowOf(pi).savedIntent.getStringExtra("EXTRA_PKG_NAME")!!
            installApp(pkg)
            log("(系统) 已安装 $pkg")
            sender.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, pkg), null, null)
            return true
        }
        val uninstalls = ReflectionHelpers.getField<MutableMap<String, Any>>(shadowOf(installer), "uninstalledPackages")
        val pkg = uninstalls.keys.firstOrNull() ?: return false
        val sender = shadowOf(installer).getLastUninstalledStatusReceiver(pkg)
        uninstalls.remove(pkg)
        shadowOf(app.packageManager).deletePackage(pkg)
        log("(系统) 已卸载 $pkg")
        sender.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
        return true
    }

    /** An app the system holds, with a launcher activity. */
    fun installApp(pkg: String, label: String = pkg, system: Boolean = false) {
        val spm = shadowOf(app.packageManager)
        spm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg; nonLocalizedLabel = label; if (system) flags = ApplicationInfo.FLAG_SYSTEM
            }
        })
        val main = ComponentName(pkg, "$pkg.Main")
        spm.addActivityIfNotPresent(main)
        spm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    fun dialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun views(v: View? = (dialog()?.window ?: top?.window)?.decorView): List<View> =
        if (v == null || v.visibility != View.VISIBLE) emptyList()
        else listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** Taps the control, or the dialog's list item, that shows [text]. */
    fun tap(text: String) {
        val list = (dialog() as? AlertDialog)?.listView
        val item = list?.let { l -> (0 until l.adapter.count).firstOrNull { l.adapter.getItem(it).toString() == text } }
        if (item != null) list.performItemClick(null, item, item.toLong())
        else {
            val shown = views().filterIsInstance<TextView>().filter { it.isClickable && it.isEnabled }
            (shown.firstOrNull { it.text.toString() == text } ?: shown.firstOrNull { it.text.contains(text) }
                ?: error("没有「$text」\n" + screen())).performClick()
        }
        settle()
    }

    /** Types into the first empty field, or replaces the text of field [index]. */
    fun type(text: String, index: Int = -1) {
        val fields = views().filterIsInstance<EditText>()
        (if (index < 0) fields.first { it.text.isEmpty() } else fields[index]).setText(text)
    }

    /** The text the screen shows, the open dialog's included. */
    fun screen(): String = buildString {
        for (v in views()) when (v) {
            is EditText -> appendLine("<" + v.text.ifEmpty { v.hint ?: "" } + ">")
            is CompoundButton -> appendLine((if (v.isChecked) "[开] " else "[关] ") + v.text)
            is Button -> appendLine("[" + v.text + "]")
            is TextView -> if (v.text.isNotEmpty()) appendLine(v.text)
        }
        (dialog() as? AlertDialog)?.listView?.let { l ->
            for (i in 0 until l.adapter.count) appendLine((if (l.isItemChecked(i)) "(x) " else "( ) ") + l.adapter.getItem(i))
        }
    }
}
