/*
 * Runs a first-run setup wizard. onCreate picks the mode from device-owner status and pauses
 * control until setup is done. It then builds an ordered step list, restores the saved step index
 * and creates the views once. Each step pairs a check lambda with action buttons. render re-reads
 * the current step's check and every required step's check to draw the card, the nav buttons and
 * the finish state, so actions that change state either call render or rely on onResume. The
 * server test and pairing run on worker threads and post results back with runOnUiThread.
 * Finishing needs every required check to pass; it then enables control, records the mode, queues
 * an event and opens MainActivity.
 */
package com.eldevan.phoneos.setup

import android.app.Activity
import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.eldevan.phoneos.LockActivity
import com.eldevan.phoneos.MainActivity
import com.eldevan.phoneos.admin.AdminReceiver
import com.eldevan.phoneos.admin.PolicyController
import com.eldevan.phoneos.data.Config
import com.eldevan.phoneos.remote.RemoteLinkService
import com.eldevan.phoneos.takeover.TakeoverManager

import java.net.HttpURLConnection
import java.net.URL

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

class SetupWizardActivity : Activity() {

    companion object {
        const val MODE_SOFT = "soft"
        const val MODE_DO   = "do"
        /**
         * This title also serves as a key: testServer, render and the Next handler compare step
         * titles against it to recognise the server step, so all of them follow any change to this
         * text.
         */
        private const val STEP_SERVER = "连接服务"
    }

    /**
     * render turns each WAct into one full-width button whose click calls run.
     */
    private class WAct(val label: String, val run: () -> Unit)

    /**
     * check is called again on every render, on the UI thread, so it must be cheap. When check is
     * false, required decides whether Next and Finish stay blocked.
     */
    private class WStep(
        val title: String,
        val desc: String,
        val required: Boolean,
        val check: () -> Boolean,
        val actions: List<WAct>
    )

    /**
     * Set only in onCreate. The step list, badge and finish text are all built for this value.
     */
    private var mode = MODE_SOFT
    private var steps: List<WStep> = emptyList()
    /**
     * Index into steps. Each Prev or Next move writes it to Config so the wizard resumes on the
     * same step.
     */
    private var step = 0

    private lateinit var modeBadge: TextView
    private lateinit var progressText: TextView
    private lateinit var stepCard: LinearLayout
    private lateinit var prevBtn: Button
    private lateinit var nextBtn: Button
    private lateinit var finishBtn: Button
    private lateinit var finishHint: TextView

    // 「连接服务」自动检测：异步测试服务连通结果
    @Volatile private var serverOk = false
    @Volatile private var serverTesting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A device owner gets MODE_DO, which drops the admin-activation step and swaps manual
        // installs for the one-tap initialization step.
        mode = if (PolicyController.isDeviceOwner(this)) MODE_DO else MODE_SOFT
        // 首次设置期间：标记向导进行中并暂停管控
        if (!Config.setupDone(this)) {
            Config.setWizardActive(this, true)
            Config.setEnabled(this, false)
        }
        steps = buildSteps()
        // The clamp keeps a stale saved index in range. For example, 9 saved from the 10-step
        // normal list becomes 8 on the 9-step device-owner list.
        step = Config.wizardStep(this).coerceIn(0, steps.size - 1)
        // The lateinit views used by render are assigned inside buildRoot. render first runs from
        // onResume, which follows onCreate.
        setContentView(buildRoot())
    }

    override fun onResume() {
        super.onResume()
        render()           // 返回时自动刷新所有 ○/✓ 状态
        // Every resume retries the server test until one succeeds, unless a test is already
        // running.
        if (!serverOk && !serverTesting) testServer()
    }

    // —— 步骤定义 ——
    // 每步 check() 自动判定：做了打✓，没做一眼看见
    // required=false 的步骤不强制，但系统收口（applock/autostart）提供「我已完成」
    private fun buildSteps(): List<WStep> {
        // Alias for the activity, needed inside apply blocks where this refers to the object being
        // built.
        val a = this
        val list = ArrayList<WStep>()

        // 连接服务（自动检测）
        list.add(WStep(
            title = STEP_SERVER,
            desc = "检测与服务的连通性（远程管理、商店目录都走它）",
            required = true,
            check = { serverOk },
            actions = listOf(WAct("重新测试") { testServer() })))

        // 仅普通模式需要手动激活设备管理员
        if (mode == MODE_SOFT) list.add(WStep(
            title = "激活设备管理员",
            desc = "用于远程锁屏；也让卸载本应用需要先解除管理员，提高防卸载门槛。\n\n点按钮 → 在系统页面里点「激活」。",
            required = true,
            check = { PolicyController.isAdminActive(a) },
            actions = listOf(WAct("去激活设备管理员") { goAdmin() })))

        // 开启无障碍（自动检测开关）
        list.add(WStep(
            title = "开启应用拦截",
            desc = "学习时段的核心能力：孩子打开白名单外的应用会被送回桌面。\n\n" +
                "点按钮 → 进入设置的无障碍页 → 拉到最底部「其他」→「已安装的服务」→「学习机」→ 开启服务。",
            required = true,
            check = { SetupChecks.isAccessibilityEnabled(a) },
            actions = listOf(WAct("去开启应用拦截") {
                // Nothing is reported back. On return, onResume re-renders and the accessibility
                // check reads the new state.
                startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            })))

        // 电池白名单 + 手动拦截项指引（华为等厂商「自启动/允许后台活动」必手动）
        val hasBatteryAdb = batteryWhitelisted()
        val hwText = StringBuilder().apply {
            if (hasBatteryAdb) {
                append("电池不受限：装机助手已自动完成 ✓\n\n")
                append("建议补一项（华为启动管理）：\n")
                append("手机设置 → 顶部搜索「启动管理」→ 找到「学习机」→ 关闭自动管理 → 三个开关全开\n\n")
                append("找不到或不方便操作可跳过，不影响核心功能。")
            } else {
                append("防止省电策略杀掉管控服务（华为必做）：\n\n")
                append("① 手机设置 → 顶部搜索「启动管理」\n")
                append("② 找到「学习机」→ 关闭自动管理 → 三个开关全开\n")
                append("③ 电池 → 不受限/允许后台活动")
            }
        }.toString()
        // 此步可跳过：未在白名单时放 1 个「打开应用信息页」快捷按钮；
        // 「我已完成」保底（无法判定，靠标记）。
        val hwActs = ArrayList<WAct>().apply {
            if (!hasBatteryAdb) add(WAct("打开应用信息页") {
                startActivity(SetupChecks.appDetailsIntent(a))
            })
            // When the app is not whitelisted, this flag is the only way the step counts as done.
            // The explicit render refreshes the card because no screen change triggers onResume.
            add(WAct("我已完成") { Config.markGuideAutostartDone(a); render() })
        }
        list.add(WStep(
            title = "允许后台运行（防省电误杀）",
            desc = hwText,
            required = false,
            check = { Config.guideAutostartDone(a) || batteryWhitelisted() },
            actions = hwActs))

        // 用量统计授权（自动检测，没授权看不到各应用用了多久）
        list.add(WStep(
            title = "授权使用情况统计",
            desc = "家长端才能看到孩子每天各应用用了多久。\n\n点按钮 → 找到「学习机」→ 允许。",
            required = true,
            check = { SetupChecks.isUsageGranted(a) },
            actions = listOf(WAct("去授权") {
                startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
            })))

        // 设置家长密码 + 找回问题
        list.add(WStep(
            title = "设置家长密码",
            desc = "进入家长设置页的 6 位密码，另设一个安全问题用于找回。",
            required = true,
            check = { Config.hasPin(a) },
            actions = listOf(WAct("设置家长密码") {
                // LockActivity gets the extras "mode" set to "setup" and "stay" set to true. When
                // it closes, Config.hasPin decides the tick.
                startActivity(Intent(a, LockActivity::class.java)
                    .putExtra("mode", "setup").putExtra("stay", true))
            })))

        // 开启远程管控，然后与家长配对（自动检测：绑定成功即打✓）
        list.add(WStep(
            title = "开启远程管控",
            desc = "家长在自己手机上即可远程锁屏、暂停/恢复、管理应用。",
            required = true,
            check = { RemoteLinkService.isEnabled(a) },
            actions = listOf(WAct("开启远程管控") {
                // Writes the enabled flag into the service's own preferences, then starts the
                // service. render refreshes the tick without leaving the screen.
                RemoteLinkService.prefs(a).edit().putBoolean("enabled", true).apply()
                RemoteLinkService.start(a)
                a.toast("远程管控已开启")
                render()
            })))
        list.add(WStep(
            title = "与家长配对",
            desc = "家长在「亲情通话」App → 管理 → 添加设备，生成 6 位配对码后告诉您。",
            required = true,
            check = { SetupChecks.isPaired(a) },
            actions = listOf(WAct("输入配对码") { showPairDialog() })))

        // 安装商店/通话：硬管控模式一键初始化；普通模式引导到下载页手动安装
        if (mode == MODE_DO) {
            list.add(WStep(
                title = "一键初始化手机",
                desc = "静默装齐 学习商店+亲情通话、关闭其它商店、清除勾选的无关应用。\n\n" +
                    "系统应用只隐藏不删除，随时可恢复。",
                required = true,
                check = { Config.takeoverDone(a) },
                actions = listOf(WAct("开始一键初始化") { scanTakeoverCandidates() })))
        } else {
            list.add(WStep(
                title = "安装学习商店与亲情通话",
                desc = "普通模式不能静默安装，请逐个手动装（装好自动打勾）：\n\n" +
                    "① 点「打开下载页」（或家长手机落地页 → 孩子手机）\n" +
                    "② 下载 学习商店、亲情通话 两个安装包并安装",
                required = true,
                check = { SetupChecks.trioInstalled(a) },
                actions = listOf(WAct("打开下载页") {
                    // 打不开浏览器时提示手动打开下载页地址
                    try {
                        // The server base URL doubles as the download page. If no activity can
                        // open it, the toast shows the address instead.
                        startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse(RemoteLinkService.serverUrl(a))))
                    } catch (e: Exception) {
                        a.toast("请用浏览器打开 ${RemoteLinkService.serverUrl(a)}")
                    }
                })))
        }
        // 锁住「设置」，防孩子进系统设置关拦截；可选项，不挡住完成
        list.add(WStep(
            title = "给「设置」加应用锁",
            desc = "防止孩子进系统设置关闭拦截（华为：设置 → 安全 → 应用锁 → 锁住「设置」）。\n\n" +
                "硬管控模式下是额外加固；普通模式下是关键防线。",
            required = false,
            check = { Config.guideApplockDone(a) },
            actions = listOf(
                WAct("我已完成") { Config.markGuideApplockDone(a); render() },
                WAct("暂不设置") { Config.markGuideApplockDone(a); render() })))

        // The list order is the order shown on screen and the index range used by step.
        return list
    }

    // 请求一次 /api/store/apps 测服务连通 → 驱动「连接服务」步骤自动 ✓/○
    private fun testServer() {
        // Guards against parallel tests, for example from repeated resumes plus the Retest button.
        if (serverTesting) return
        serverTesting = true
        // This render shows the "testing" hint on the server card before the thread starts.
        render()
        val testUrl = RemoteLinkService.serverUrl(this)
        Thread {
            val ok = try {
                // Only the status code is read. Any 2xx means reachable, while a 404, a timeout or
                // an exception means unreachable. The worst case takes about 5 s to connect plus 8
                // s to read.
                val c = URL(testUrl + "/api/store/apps").openConnection() as HttpURLConnection
                c.connectTimeout = 5000; c.readTimeout = 8000
                val code = c.responseCode; c.disconnect()
                code in 200..299
            } catch (e: Exception) { false }
            // Both fields are written before posting to the UI thread, so the following render
            // sees the new result.
            serverOk = ok; serverTesting = false
            runOnUiThread {
                // The toast appears only if the user is still on the server step. Otherwise the
                // result just updates the finish hint.
                if (steps.getOrNull(step)?.title == STEP_SERVER)
                    toast(if (ok) "服务连接正常" else "连不上服务，请检查网络或稍后再试")
                render()
            }
        }.start()
    }

    // ============ 配对 ============
    // 家长端「亲情通话」的「添加设备」页显示 6 位码 → 孩子机输入绑定。
    // POST /api/pair/claim {pair_code, device_code, secret}
    private fun showPairDialog() {
        val input = EditText(this).apply {
            hint = "输入家长手机上显示的 6 位配对码"
            // A numeric keypad only. The length is checked when the button is clicked.
            inputType = InputType.TYPE_CLASS_NUMBER
        }
        val wrap = LinearLayout(this)
        wrap.setPadding(dp(20), dp(8), dp(20), 0)
        wrap.addView(input)
        AlertDialog.Builder(this)
            .setTitle("与家长配对")
            .setMessage("请家长打开「亲情通话」→ 管理 → 添加设备，把生成的配对码告诉您输入。")
            .setView(wrap)
            .setPositiveButton("配对") { _, _ ->
                val code = input.text.toString().trim()
                // The trimmed text must be exactly 6 characters. On a wrong length the positive
                // button still closes the dialog, so the user has to reopen it.
                if (code.length != 6) { toast("请输入 6 位配对码"); return@setPositiveButton }
                toast("正在配对…")
                // The claim makes network calls, so it runs off the UI thread.
                Thread { pairClaim(code) }.start()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Runs on a worker thread, so every toast and render is posted back with runOnUiThread.
     */
    private fun pairClaim(code: String) {
        try {
            var did = RemoteLinkService.deviceCode(this)
            // An unregistered device registers first. The first element of the returned pair is
            // used as the device code.
            if (did == null) did = RemoteLinkService.registerSync(this)?.first   // 未注册就先注册
            if (did == null) { runOnUiThread { toast("网络不好，稍后再试") }; return }
            // Without a stored secret, the claim is not sent and no message follows the "pairing"
            // toast.
            val secret = RemoteLinkService.prefs(this).getString("secret", null) ?: return
            val body = JSONObject().apply {
                put("pair_code", code); put("device_code", did); put("secret", secret)
            }
            val req = Request.Builder()
                .url(RemoteLinkService.serverUrl(this) + "/api/pair/claim")
                .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
                .build()
            // The call is synchronous, which is acceptable on this worker thread, and use closes
            // the response afterwards.
            OkHttpClient().newCall(req).execute().use { r ->
                val rb = r.body?.string() ?: ""
                val msg = if (r.isSuccessful) {
                    SetupChecks.markPaired(this)   // 绑定成功 → 向导「与家长配对」步骤打✓
                    "配对成功，已绑定 ${JSONObject(rb).optString("parent_phone_masked", "")}"
                } else {
                    // On failure, the server's "detail" text is shown if present. A missing field
                    // or a body that is not JSON falls back to the default message.
                    val detail = try { JSONObject(rb).optString("detail", "") } catch (_: Exception) { "" }
                    detail.ifEmpty { "配对码不对或已过期，请家长重新生成" }
                }
                // render lets the pairing step pick up the flag that markPaired has just set.
                runOnUiThread { toast(msg); render() }
            }
        } catch (e: Exception) {
            // Any exception, whether network or parsing, ends here with the generic message.
            runOnUiThread { toast("网络不好，稍后再试") }
        }
    }

    // 去系统页激活设备管理员（仅普通模式走）
    private fun goAdmin() {
        // Opens the system admin-activation screen for AdminReceiver. isAdminActive picks up the
        // result when onResume re-renders.
        startActivity(Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).apply {
            putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                ComponentName(this@SetupWizardActivity, AdminReceiver::class.java))
            putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "用于锁屏等基础管控")
        })
    }

    // ============ 一键初始化 ============

    // 扫描候选应用，弹出多选清单（隐藏项与华为隐藏名单默认勾选）
    internal fun scanTakeoverCandidates() {
        // The scan runs on a worker thread, and the dialog is built back on the UI thread. The
        // method is internal so TakeoverProgressListener can rerun it for a retry.
        toast("正在扫描…")
        Thread {
            val found = TakeoverManager.candidates(this)
            runOnUiThread {
                if (found.isEmpty()) {
                    // An empty scan still marks initialization done, so this required step cannot
                    // block finishing.
                    Config.setTakeoverDone(this)   // 无可清项
                    toast("没有发现可清除的应用，手机已经很干净")
                    render(); return@runOnUiThread
                }
                val labels = found.map {
                    // Candidates whose action is "hide" are labelled as hidden. Every other action
                    // is labelled as cleared.
                    it.label + "（" + (if (it.action == "hide") "隐藏" else "清除") + "）"
                }.toTypedArray()
                // Pre-checked if the action is "hide", or if the package is in HUAWEI_HIDE even
                // when its action is not "hide".
                val checked = found.map {
                    it.action == "hide" || it.pkg in TakeoverManager.HUAWEI_HIDE
                }.toBooleanArray()
                AlertDialog.Builder(this)
                    .setTitle("勾选要处理的应用（${found.size} 个）")
                    .setMultiChoiceItems(labels, checked) { _, which, isChecked -> checked[which] = isChecked }
                    .setPositiveButton("开始执行") { _, _ ->
                        runTakeover(found.filterIndexed { i, _ -> checked[i] })
                    }
                    .setNegativeButton("取消", null)
                    .show()
            }
        }.start()
    }

    private fun runTakeover(selected: List<TakeoverManager.Candidate>) {
        // This local shadows the progressText field, so the wizard's header text is untouched.
        val progressText = TextView(this).apply {
            text = "准备中…"; textSize = 15f; setPadding(dp(24), dp(20), dp(24), dp(20))
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("正在初始化手机")
            .setView(progressText)
            .setCancelable(false)
            .show()
        Thread {
            // execute runs on this worker thread. The listener carries its callbacks back to the
            // UI thread.
            TakeoverManager.execute(this, selected, TakeoverProgressListener(this, progressText, dialog))
        }.start()
    }

    // ============ UI ============
    private fun buildRoot(): View {
        val a = this
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFFF5F6F8.toInt())
            setPadding(dp(20), dp(28), dp(20), dp(16))
        }
        root.addView(TextView(this).apply {
            text = "学习机 · 设置向导"
            textSize = 22f; setTypeface(null, Typeface.BOLD); setTextColor(0xFF1A1A1A.toInt())
        })
        // Only the colour is fixed here from mode; render sets the badge text.
        modeBadge = TextView(this).apply {
            textSize = 13f; setTextColor(0xFFFFFFFF.toInt())
            setPadding(dp(12), dp(4), dp(12), dp(4))
            background = GradientDrawable().apply {
                cornerRadius = dp(12).toFloat()
                setColor(if (mode == MODE_DO) 0xFF2E7D32.toInt() else 0xFF2E6BE6.toInt())
            }
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) }
        }
        root.addView(modeBadge)

        progressText = TextView(this).apply {
            textSize = 13f; setTextColor(0xFF8A8F99.toInt())
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(14) }
        }
        root.addView(progressText)

        val scroll = ScrollView(this).apply {
            // A height of 0 with weight 1 lets the scroll area take the leftover space, which
            // keeps the nav row and the finish button at the bottom.
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
                .apply { topMargin = dp(8) }
        }
        // render clears and refills this card each time it runs.
        stepCard = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(16), dp(18), dp(16))
            background = GradientDrawable().apply { setColor(0xFFFFFFFF.toInt()); cornerRadius = dp(14).toFloat() }
        }
        scroll.addView(stepCard)
        root.addView(scroll)

        // 上一步 / 下一步（强制顺序；未完成的必做项禁止前进）
        val nav = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        prevBtn = navButton("上一步")
        nextBtn = navButton("下一步")
        prevBtn.layoutParams = LinearLayout.LayoutParams(0, dp(46), 1f).apply { marginEnd = dp(6) }
        nextBtn.layoutParams = LinearLayout.LayoutParams(0, dp(46), 1f).apply { marginStart = dp(6) }
        prevBtn.setOnClickListener {
            // Going back is never blocked by incomplete steps; it is limited only by index 0.
            if (step > 0) { step--; Config.setWizardStep(a, step); render() }
        }
        nextBtn.setOnClickListener {
            val cur = steps.getOrNull(step)
            // Repeats render's canNext rule at click time, because a check can change between
            // renders. An incomplete required step makes the click do nothing.
            if (cur == null || (!cur.check() && cur.required)) return@setOnClickListener
            // On the last step, Next does nothing, and the wizard ends through the finish button.
            if (step < steps.size - 1) {
                step++; Config.setWizardStep(a, step); render()
                if (steps[step].title == STEP_SERVER && !serverOk && !serverTesting) testServer()
            }
        }
        nav.addView(prevBtn); nav.addView(nextBtn)
        root.addView(nav)

        finishBtn = Button(this).apply {
            text = "完成设置"; textSize = 16f; isAllCaps = false; setTypeface(null, Typeface.BOLD)
            setTextColor(0xFFFFFFFF.toInt())
            background = GradientDrawable().apply { setColor(0xFF2E7D32.toInt()); cornerRadius = dp(12).toFloat() }
            // tryFinish checks the required steps again instead of trusting the enabled state.
            setOnClickListener { tryFinish() }
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52))
                .apply { topMargin = dp(10) }
        }
        root.addView(finishBtn)
        // 完成按钮下方列出还差哪些必做项、去哪补，全部完成后自动收起
        finishHint = TextView(this).apply {
            textSize = 12.5f; setTextColor(0xFFE5484D.toInt()); gravity = Gravity.CENTER
            setPadding(dp(8), 0, dp(8), 0)
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4) }
        }
        root.addView(finishHint)
        root.addView(TextView(this).apply {
            text = "步骤进度自动保存，中途退出可接着做"
            textSize = 12f; setTextColor(0xFF9CA3AF.toInt()); gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) }
        })
        return root
    }

    /**
     * Shared styling for Prev and Next. Callers set the layout params afterwards.
     */
    private fun navButton(text: String) = Button(this).apply {
        this.text = text; textSize = 15f; isAllCaps = false; setTextColor(0xFF2E6BE6.toInt())
        background = GradientDrawable().apply {
            setColor(0xFFFFFFFF.toInt()); setStroke(dp(1), 0xFF2E6BE6.toInt())
            cornerRadius = dp(12).toFloat()
        }
    }

    // ============ 渲染（每次回到前台/切步骤都刷新状态）============
    internal fun render() {
        // Does nothing if the index is outside the list.
        val cur = steps.getOrNull(step) ?: return
        modeBadge.text = if (mode == MODE_DO) "硬管控模式（设备所有者）" else "普通模式（快速上手）"
        progressText.text = "第 ${step + 1}/${steps.size} 步 · ${cur.title}"

        // Rebuilding from scratch means the buttons shown always belong to the current step.
        stepCard.removeAllViews()
        // Evaluated once here and reused for the status line, its colour and canNext.
        val done = cur.check()
        stepCard.addView(TextView(this).apply {
            text = cur.title; textSize = 19f; setTypeface(null, Typeface.BOLD)
            setTextColor(0xFF1A1A1A.toInt())
        })
        stepCard.addView(TextView(this).apply {
            // 自动判定完成度：✓ 已完成 / ○ 待完成（绿=成，灰=待）
            text = when {
                done -> "✓ 已完成"
                !cur.required -> "○ 建议完成（可跳过）"
                else -> "○ 待完成"
            }
            textSize = 13f
            setTextColor(if (done) 0xFF2E7D32.toInt() else 0xFF8A8F99.toInt())
            setPadding(0, dp(4), 0, dp(6))
        })
        // One view per line, so blank lines in desc become empty views that space out paragraphs.
        for (line in cur.desc.split("\n")) {
            stepCard.addView(TextView(this).apply {
                text = line; textSize = 14f; setTextColor(0xFF444444.toInt())
                setPadding(0, dp(3), 0, dp(3))
            })
        }
        for (act in cur.actions) {
            stepCard.addView(Button(this).apply {
                text = act.label; textSize = 15f; isAllCaps = false; setTextColor(0xFFFFFFFF.toInt())
                background = GradientDrawable().apply { setColor(0xFF2E6BE6.toInt()); cornerRadius = dp(12).toFloat() }
                setOnClickListener { act.run() }
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(46))
                    .apply { topMargin = dp(8) }
            })
        }
        if (cur.title == STEP_SERVER && serverTesting) {
            stepCard.addView(TextView(this).apply {
                text = "正在测试连接…"; textSize = 13f; setTextColor(0xFF8A8F99.toInt())
                setPadding(0, dp(8), 0, 0)
            })
        }

        prevBtn.isEnabled = step > 0; prevBtn.alpha = if (step > 0) 1f else 0.4f
        // For example, an optional step whose check is false still allows Next. The last step
        // never does, even when done.
        val canNext = step < steps.size - 1 && (done || !cur.required)
        nextBtn.isEnabled = canNext; nextBtn.alpha = if (canNext) 1f else 0.4f

        // 完成按钮 + 指引：列出未完成必做项（全做 = 能完成）
        val missing = steps.filter { it.required && !it.check() }.map { it.title }
        val complete = missing.isEmpty()
        finishBtn.isEnabled = complete; finishBtn.alpha = if (complete) 1f else 0.4f
        finishHint.text = if (complete) ""
            else "还有未完成：${missing.joinToString("、")}（回到对应步骤打勾后即可完成）"
        // GONE removes the hint's space entirely once nothing is missing.
        finishHint.visibility = if (complete) View.GONE else View.VISIBLE
    }

    // ============ 完成 ============
    private fun tryFinish() {
        // The list is rebuilt here because conditions such as accessibility can change after the
        // last render.
        val missing = steps.filter { it.required && !it.check() }
        if (missing.isNotEmpty()) { toast("还有必做步骤没完成"); return }
        // 用白话写明两种模式的能力边界，并让家长确认知悉
        val (title, bounds) = if (mode == MODE_DO) "确认：硬管控模式" to
            """
            |本模式能力：
            |✔ 时段拦截、远程锁屏/暂停、密码门、时长报告
            |✔ 静默安装/清理应用、远程卸载、防卸载、禁止恢复出厂
            |
            |注意：应用拦截（无障碍）仍需保持开启；孩子若关闭会触发告警并锁屏。
            """.trimMargin()
        else "确认：普通模式的能力边界" to
            """
            |本模式能做到：
            |✔ 时段拦截、远程锁屏/暂停、密码门、时长报告
            |✔ 商店装应用（需在孩子手机上点系统确认）
            |
            |本模式做不到（请知悉）：
            |✘ 静默装应用、静默清理预装、远程卸载
            |✘ 强制防卸载——孩子停用管理员/关闭拦截会触发告警并锁屏，但无法彻底阻止
            |
            |今后需要硬管控：备份后恢复出厂，按扫码引导重新设置。
            """.trimMargin()
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(bounds + "\n\n点击「同意并完成」即表示您已阅读并同意《用户协议》与《儿童隐私政策》（可在下载页底部查看）。")
            .setPositiveButton("同意并完成") { _, _ -> finishWizard() }
            .setNegativeButton("再看看", null)
            .show()
    }

    private fun finishWizard() {
        // Control is enabled and setup is recorded before leaving, so the next launch no longer
        // pauses control.
        Config.setEnabled(this, true)          // 管控开启
        Config.setSetupDone(this, mode)        // 记录已完成向导 + 模式
        // 上报向导完成（模式 + 版本号）
        val ver = try { packageManager.getPackageInfo(packageName, 0).versionName ?: "" } catch (_: Exception) { "" }
        // The completion event goes to RemoteLinkService.queueEvent with the mode and version.
        RemoteLinkService.queueEvent(this, "setup_done",
            JSONObject().put("mode", mode).put("version", ver))
        toast("设置完成，管控已启用")
        // If MainActivity is already in the task, the activities above it are cleared and the
        // existing instance receives the intent. This wizard then finishes.
        startActivity(Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        finish()
    }

    // ============ 工具 ============
    // 检测是否已在电池优化白名单内
    private fun batteryWhitelisted(): Boolean = try {
        (getSystemService(POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(packageName)
    } catch (e: Exception) { false }

    private fun toast(msg: String) { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }
    /**
     * Converts dp to pixels and truncates the result. At density 2.75, dp(20) gives 55.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
