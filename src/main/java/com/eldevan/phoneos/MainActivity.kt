/*
 * The launcher entry. Until the first-run wizard is done, or while it is rerun, it hands over to
 * SetupWizardActivity. Otherwise it shows the parent page, behind LockActivity's PIN unless
 * Config.parentUnlocked: the master switch, the study window, kid home, each launchable app with its
 * policy and a temporary allowance, and a rerun of the wizard. The page is rebuilt on every resume
 * and after every change, and views are built in code.
 */
package com.eldevan.phoneos

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.eldevan.phoneos.admin.PolicyController
import com.eldevan.phoneos.data.Config
import com.eldevan.phoneos.setup.SetupWizardActivity

class MainActivity : Activity() {

    /**
     * Each refresh replaces this layout, and text, toggle and button all append to whichever
     * layout it holds, so refresh must assign it before it calls any of them.
     */
    private lateinit var page: LinearLayout

    override fun onResume() {
        super.onResume()
        // This check runs on every resume, so returning here while the wizard flag is set, as
        // after restartWizard, goes back to the wizard. finish drops this page so Back cannot
        // return to it.
        if (!Config.setupDone(this) || Config.wizardActive(this)) {
            startActivity(Intent(this, SetupWizardActivity::class.java)); finish(); return
        }
        refresh()
    }

    private fun refresh() {
        page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFFF5F6F8.toInt())
            setPadding(dp(20), dp(28), dp(20), dp(16))
        }
        // Setting a new content view throws away the old views and their listeners, and the new
        // ones read the current Config values.
        setContentView(ScrollView(this).apply { addView(page) })
        text("学习机 · 家长设置", 22f, true)
        // While the page is locked, only the title and the PIN button are built. The "stay" extra
        // makes LockActivity finish back here, and the next onResume rebuilds the page in its
        // unlocked state.
        if (!Config.parentUnlocked) {
            text("家长页已锁定", 15f)
            button("输入家长密码") {
                startActivity(Intent(this, LockActivity::class.java).putExtra("stay", true))
            }
            return
        }
        text("当前模式：" + if (Config.setupMode(this) == SetupWizardActivity.MODE_DO) "硬管控模式（设备所有者）" else "普通模式", 13f)

        // The switch writes to Config at once and does not rebuild the page.
        toggle("启用管控", Config.isEnabled(this)) { Config.setEnabled(this, it) }

        text("学习时段：" + Config.windowText(this), 16f, true)
        // windowText is split at its first '-', so "08:30-17:00" puts 08:30 here and 17:00 in the
        // end field. With no '-', both fields get the whole text.
        val start = EditText(this).apply { hint = "开始 HH:MM"; setText(Config.windowText(this@MainActivity).substringBefore('-')) }
        val end = EditText(this).apply { hint = "结束 HH:MM"; setText(Config.windowText(this@MainActivity).substringAfter('-')) }
        page.addView(start); page.addView(end)
        button("保存学习时段") {
            // Both fields are parsed before anything is stored, so one bad field leaves the saved
            // window unchanged.
            val s = minuteOf(start.text.toString()); val e = minuteOf(end.text.toString())
            if (s == null || e == null) toast("时间格式应为 HH:MM")
            else { Config.setBlockRange(this, s, e); toast("学习时段已保存"); refresh() }
        }

        // The choice is stored before the home change is tried, so when applyAsHome returns false,
        // Config and the switch stay on and only the toast tells the parent to choose the home
        // screen by hand.
        toggle("儿童桌面", Config.kidHomeOn(this)) { on ->
            Config.setKidHome(this, on)
            if (!on) PolicyController.clearHome(this)
            else if (!PolicyController.applyAsHome(this)) toast("仅硬管控模式能设为默认桌面，请在系统中手动选择")
        }

        text("应用（点按设置）", 16f, true)
        for ((pkg, label) in KidHomeActivity.launchableApps(this)) {
            // An empty reason adds nothing; any other reason goes on a second line under the app
            // name and policy name.
            val reason = Config.policyReason(this, pkg)
            text("$label · ${POLICY_NAMES[Config.policyOf(this, pkg)]}" + if (reason.isEmpty()) "" else "\n$reason", 14f)
                .setOnClickListener { choosePolicy(pkg, label) }
        }

        button("重新运行设置向导") {
            // The wizard flag is set before the wizard starts, so a later resume of this page
            // would also send the user to the wizard.
            Config.restartWizard(this)
            startActivity(Intent(this, SetupWizardActivity::class.java)); finish()
        }
        button("锁定家长页") { Config.parentUnlocked = false; refresh() }
    }

    private fun choosePolicy(pkg: String, label: String) {
        // The dialog items and keys share the linked map's order, so tap index which maps to
        // keys[which]. The one extra item, index 4 with four policies, is the 30-minute allowance.
        val keys = POLICY_NAMES.keys.toList()
        AlertDialog.Builder(this)
            .setTitle(label)
            .setItems((POLICY_NAMES.values + "临时放行 30 分钟").toTypedArray()) { _, which ->
                if (which < keys.size) Config.setPolicy(this, pkg, keys[which])
                else { Config.tempAllow(this, pkg, 30); toast("已临时放行「$label」30 分钟") }
                refresh()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /** "08:30" → 510; anything else → null. */
    private fun minuteOf(s: String): Int? {
        // The trimmed text must match as a whole. "8:05" gives 485 and "08:30" gives 510; "24:00"
        // and "8:60" match the pattern but fail the range check, and "9点" fails the pattern.
        val m = Regex("(\\d{1,2}):(\\d{2})").matchEntire(s.trim()) ?: return null
        val h = m.groupValues[1].toInt(); val min = m.groupValues[2].toInt()
        return if (h < 24 && min < 60) h * 60 + min else null
    }

    /**
     * The view is returned so the caller can attach a listener, as the app rows do.
     */
    private fun text(s: String, size: Float, bold: Boolean = false) = TextView(this).apply {
        text = s; textSize = size; setTextColor(0xFF1A1A1A.toInt()); setPadding(0, dp(6), 0, dp(6))
        if (bold) setTypeface(null, Typeface.BOLD)
        page.addView(this)
    }

    private fun toggle(label: String, on: Boolean, set: (Boolean) -> Unit) = page.addView(Switch(this).apply {
        text = label; textSize = 16f; isChecked = on
        setOnCheckedChangeListener { _, checked -> set(checked) }
    })

    private fun button(label: String, run: () -> Unit) = page.addView(Button(this).apply {
        text = label; isAllCaps = false; setOnClickListener { run() }
    })

    private fun toast(msg: String) { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    companion object {
        // A linked map keeps insertion order, which sets the order of the policy items in the
        // dialog.
        private val POLICY_NAMES = linkedMapOf(
            Config.POLICY_ALWAYS to "始终可用",
            Config.POLICY_STUDY_ONLY to "仅学习时段可用",
            Config.POLICY_FREE_ONLY to "学习时段不可用",
            Config.POLICY_BLOCKED to "始终不可用")
    }
}
