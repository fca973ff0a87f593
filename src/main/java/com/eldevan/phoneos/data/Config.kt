/*
 * Stores the device's parental-control settings in one private SharedPreferences file and decides
 * whether a given package may run right now. The parent PIN and the recovery answer are kept only
 * as SHA-256 hex digests. The in-memory parentUnlocked flag is set by setPin and cleared by
 * clearPin. isAllowedNow checks four layers in a fixed order: timed temporary blocks, a single
 * temporary allowance, the master enabled switch, then a per-package policy. That policy falls
 * back to whitelist membership and the daily study window. Temporary blocks are a JSON object of
 * package to expiry, stored as a string, and every change to them is appended to a capped history.
 */
package com.eldevan.phoneos.data

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

object Config {
    /**
     * Every accessor reads and writes through prefs() using this single file name. Changing it, or
     * any key string below, makes the values already stored unreadable, and the getters then
     * return their defaults.
     */
    private const val PREFS = "phoneos_config"
    private const val KEY_PIN_HASH = "pin_hash"
    private const val KEY_PIN_QUESTION = "pin_question"
    private const val KEY_PIN_ANSWER_HASH = "pin_answer_hash"
    private const val KEY_WHITELIST = "whitelist"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_BLOCK_START = "block_start"
    private const val KEY_BLOCK_END = "block_end"
    /**
     * The temporary allowance holds exactly one package name plus one expiry timestamp in epoch
     * milliseconds.
     */
    private const val KEY_TEMP_PKG = "temp_allow_pkg"
    private const val KEY_TEMP_UNTIL = "temp_allow_until"
    private const val KEY_POLICIES = "app_policies"
    /**
     * Holds a JSON object string that maps a package name to its expiry in epoch milliseconds,
     * where 0 means no expiry.
     */
    private const val KEY_TEMP_BLOCKS = "temp_blocks"
    private const val KEY_TEMP_HISTORY = "temp_history"

    /** 孩子端是否"家长模式已解锁" */
    @Volatile
    var parentUnlocked: Boolean = false

    /** 应用可用性策略（每个 app 一个，互不影响） */
    const val POLICY_ALWAYS = "always"        // 始终可用
    /**
     * These strings are persisted inside the policies JSON, and validPolicy accepts only these
     * four values.
     */
    const val POLICY_STUDY_ONLY = "study_only" // 仅在学习时段可用
    const val POLICY_FREE_ONLY = "free_only"   // 学习时段不可用（默认）
    const val POLICY_BLOCKED = "blocked"        // 始终不可用

    /** 出厂默认白名单：本应用、家庭系列应用及系统通讯录/相机 */
    val defaultWhitelist = setOf(
        "com.eldevan.phoneos",
        "com.eldevan.talk",
        "com.eldevan.store",
        "com.aitutor.hippo",
        "com.huawei.contacts",
        "com.android.contacts",
        "com.huawei.camera",
        "com.android.camera"
    )

    /**
     * Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character string.
     * verifyPin and verifyAnswer compare against strings in this format.
     */
    fun sha256(text: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest(text.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /** 是否已经设置过家长 PIN / 密保 */
    fun hasPin(context: Context): Boolean =
        prefs(context).getString(KEY_PIN_HASH, null) != null

    /** 首次设置家长 PIN + 密保问题（答案去除首尾空白后存哈希） */
    fun setPin(context: Context, pin: String, question: String, answer: String) {
        // Overwrites all three keys together. apply() updates the in-memory preferences at once
        // and writes to disk in the background.
        prefs(context).edit()
            .putString(KEY_PIN_HASH, sha256(pin))
            .putString(KEY_PIN_QUESTION, question)
            .putString(KEY_PIN_ANSWER_HASH, sha256(answer.trim()))
            .apply()
        // The flag lives only in memory, so the current process counts as unlocked after setup,
        // and a process restart returns it to false.
        parentUnlocked = true
    }

    /**
     * When no PIN is stored, the null default never equals a digest, so the result is false.
     */
    fun verifyPin(context: Context, pin: String): Boolean =
        prefs(context).getString(KEY_PIN_HASH, null) == sha256(pin)

    /** 仅更新 PIN 哈希，密保问题不变 */
    fun updatePin(context: Context, newPin: String) {
        // The question and the answer digest are left untouched, so recovery keeps working with
        // the old answer.
        prefs(context).edit().putString(KEY_PIN_HASH, sha256(newPin)).apply()
    }

    /**
     * Returns an empty string when no question has been set.
     */
    fun pinQuestion(context: Context): String =
        prefs(context).getString(KEY_PIN_QUESTION, "") ?: ""

    fun verifyAnswer(context: Context, answer: String): Boolean {
        // With no stored answer, this returns false instead of hashing the input.
        val stored = prefs(context).getString(KEY_PIN_ANSWER_HASH, null) ?: return false
        // Trims the input exactly as setPin did, so " cat " matches "cat", but letter case still
        // matters.
        return stored == sha256(answer.trim())
    }

    /**
     * After this, hasPin and verifyAnswer both return false until setPin is called again.
     */
    fun clearPin(context: Context) {
        prefs(context).edit()
            .remove(KEY_PIN_HASH)
            .remove(KEY_PIN_QUESTION)
            .remove(KEY_PIN_ANSWER_HASH)
            .apply()
        parentUnlocked = false
    }

    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The default set applies only while the key has never been written. toSet() returns a
     * separate set, so callers never touch the preferences' own instance.
     */
    fun whitelist(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_WHITELIST, defaultWhitelist)?.toSet() ?: defaultWhitelist

    fun saveWhitelist(context: Context, list: Set<String>) {
        // 保留当前白名单中已卸载（查不到包信息）的包，自身包名除外
        val pm = context.packageManager
        // An entry counts as uninstalled when getPackageInfo throws. The app's own package is
        // never counted as uninstalled.
        val dead = whitelist(context).filter { pkg ->
            if (pkg == context.packageName) return@filter false
            try { pm.getPackageInfo(pkg, 0); false } catch (e: Exception) { true }
        }
        // 新列表并上这些已卸载的包一起保存
        val kept = list + dead
        // Uninstalled entries survive any save. For example, if the current set is {a, b} with b
        // uninstalled, saving {a} stores {a, b}, and removeFromWhitelist cannot drop b.
        prefs(context).edit()
            .putStringSet(KEY_WHITELIST, kept)
            .apply()
    }

    fun addToWhitelist(context: Context, pkg: String) =
        saveWhitelist(context, whitelist(context) + pkg)

    fun removeFromWhitelist(context: Context, pkg: String) =
        saveWhitelist(context, whitelist(context) - pkg)

    /**
     * The master switch defaults to on when it has never been set.
     */
    fun isEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ENABLED, true)

    fun setEnabled(context: Context, enabled: Boolean) =
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply()

    /** 学习时段：默认 08:00-21:00（分钟数，0-1439） */
    fun blockStart(context: Context): Int = prefs(context).getInt(KEY_BLOCK_START, 480)
    fun blockEnd(context: Context): Int = prefs(context).getInt(KEY_BLOCK_END, 1260)

    /**
     * Neither value is range-checked. If start equals end, the window is empty, because start
     * until end contains no minutes.
     */
    fun setBlockRange(context: Context, startMinute: Int, endMinute: Int) =
        prefs(context).edit()
            .putInt(KEY_BLOCK_START, startMinute)
            .putInt(KEY_BLOCK_END, endMinute)
            .apply()

    /** 现在是不是在限制时段内 */
    fun isBlockedNow(context: Context): Boolean {
        // When the switch is off, the device is never in the study window.
        if (!isEnabled(context)) return false
        val now = Calendar.getInstance()
        // Gives the local minute of day, from 0 to 1439.
        val minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        val start = blockStart(context)
        // Example: with start 1260 and end 420, 23:00 (1380) is inside the window because 1380 >=
        // 1260, while 10:00 (600) is outside. The end minute itself is always excluded.
        val end = blockEnd(context)
        // 支持跨午夜区间（如 21:00-07:00）
        return if (start <= end) minute in start until end
        else minute >= start || minute < end
    }

    /** 家长临时放行某个包若干分钟 */
    fun tempAllow(context: Context, pkg: String?, minutes: Int) {
        // A null or empty package is ignored.
        if (pkg.isNullOrEmpty()) return
        // A new call replaces any earlier package and expiry. The arithmetic is done in Long, so
        // 30 minutes becomes 1,800,000 ms.
        prefs(context).edit()
            .putString(KEY_TEMP_PKG, pkg)
            .putLong(KEY_TEMP_UNTIL, System.currentTimeMillis() + minutes * 60_000L)
            .apply()
    }

    fun isTempAllowed(context: Context, pkg: String): Boolean {
        // A missing (0) or past expiry returns false before the package name is compared.
        if (prefs(context).getLong(KEY_TEMP_UNTIL, 0L) <= System.currentTimeMillis()) return false
        return prefs(context).getString(KEY_TEMP_PKG, null) == pkg
    }

    // ---- 单应用可用性策略 ----

    fun validPolicy(policy: String) =
        policy == POLICY_ALWAYS || policy == POLICY_STUDY_ONLY || policy == POLICY_FREE_ONLY || policy == POLICY_BLOCKED

    /** 仅"显式设置"过的策略表 */
    fun explicitPolicies(context: Context): JSONObject =
        try { JSONObject(prefs(context).getString(KEY_POLICIES, "{}")!!) } catch (e: Exception) { JSONObject() }

    /** 某包的策略：显式设置优先；否则默认（在白名单=始终可用；其它=学习时段不可用） */
    fun policyOf(context: Context, pkg: String): String {
        // optString returns "" for a missing key. That, or any unknown string, fails validPolicy
        // and falls through to the default.
        val explicit = explicitPolicies(context).optString(pkg, "")
        if (validPolicy(explicit)) return explicit
        return if (whitelist(context).contains(pkg)) POLICY_ALWAYS else POLICY_FREE_ONLY
    }

    /** 家长设置某包策略（一个包仅一个策略）。always/study_only 加入白名单；blocked/free_only 从白名单移除 */
    fun setPolicy(context: Context, pkg: String, policy: String) {
        // An empty package or an invalid policy is ignored without any error.
        if (pkg.isEmpty() || !validPolicy(policy)) return
        try {
            val obj = explicitPolicies(context)
            obj.put(pkg, policy)
            // For always and study_only, the package is added through saveWhitelist, which keeps
            // uninstalled entries. For blocked and free_only, the whitelist is rewritten directly
            // without the package.
            prefs(context).edit().putString(KEY_POLICIES, obj.toString()).apply()
            // 同步白名单：study_only/always → 入白名单；blocked/free_only → 出白名单
            if (policy == POLICY_ALWAYS || policy == POLICY_STUDY_ONLY) addToWhitelist(context, pkg)
            else prefs(context).edit().putStringSet(KEY_WHITELIST, whitelist(context) - pkg).apply()
        } catch (e: Exception) { /* ignore */ }
    }

    /** 所有显式设置过的有效策略 */
    fun allPolicies(context: Context): JSONObject {
        val src = explicitPolicies(context)
        val out = JSONObject()
        // Copies the keys into a list before iterating, and skips stored values that are not valid
        // policies.
        src.keys().asSequence().toList().forEach { pkg ->
            val p = src.optString(pkg)
            if (validPolicy(p)) out.put(pkg, p)
        }
        return out
    }

    /** 当前执法状态：是否启用、现在是否学习时段 */
    fun enforcementState(context: Context): JSONObject =
        JSONObject()
            .put("enabled", isEnabled(context))
            .put("in_study", isBlockedNow(context))
            .put("study_start", blockStart(context))
            .put("study_end", blockEnd(context))

    /** 人类可读的"为何不可用"原因 */
    fun policyReason(context: Context, pkg: String): String = when (policyOf(context, pkg)) {
        // The window text is read again on each call, so the message reflects the current start
        // and end.
        POLICY_STUDY_ONLY -> "此应用仅在学习时段（${windowText(context)}）可用"
        POLICY_FREE_ONLY -> "此应用在学习时段（${windowText(context)}）不可用"
        POLICY_BLOCKED -> "家长已设置此应用始终不可用"
        else -> ""
    }

    /**
     * Example: start 480 and end 1260 give "08:00-21:00".
     */
    fun windowText(context: Context): String {
        val s = blockStart(context); val e = blockEnd(context)
        return String.format("%02d:%02d-%02d:%02d", s / 60, s % 60, e / 60, e % 60)
    }

    // ---- 临时禁用（独立于可用性策略） ----

    /** 注册/更新一条临时禁用。untilMs=到此时间戳自动恢复；untilMs==0 表示一直禁用直到手动解除 */
    fun tempBlockUntil(context: Context, pkg: String, untilMs: Long, by: String = "家长") {
        if (pkg.isEmpty()) return
        try {
            val obj = tempBlocksRaw(context)
            // Any existing entry for the same package is overwritten. A past untilMs is still
            // stored, but tempBlocks hides it.
            obj.put(pkg, untilMs)
            prefs(context).edit().putString(KEY_TEMP_BLOCKS, obj.toString()).apply()
            val entry = JSONObject().put("pkg", pkg).put("action", "block").put("by", by)
                .put("at", System.currentTimeMillis()).put("until", untilMs)
            // Each registration or update appends a "block" record with the requester and the
            // expiry.
            appendTempHistory(context, entry)
        } catch (e: Exception) { /* ignore */ }
    }

    /** 从现在起临时禁用某应用 minutes 分钟，到点自动恢复（minutes<=0 时忽略） */
    fun tempBlockForMinutes(context: Context, pkg: String, minutes: Int, by: String = "家长") {
        // Zero or negative minutes do nothing, so no 0 expiry, which would mean a permanent block,
        // can arise here.
        if (minutes <= 0) return
        tempBlockUntil(context, pkg, System.currentTimeMillis() + minutes * 60_000L, by)
    }

    /** 临时禁用到接下来最近的 HH:MM（今天已过就顺延到明天） */
    fun tempBlockUntilClock(context: Context, pkg: String, hour: Int, minute: Int, by: String = "家长") {
        val cal = java.util.Calendar.getInstance()
        cal.set(java.util.Calendar.HOUR_OF_DAY, hour)
        cal.set(java.util.Calendar.MINUTE, minute)
        cal.set(java.util.Calendar.SECOND, 0)
        cal.set(java.util.Calendar.MILLISECOND, 0)
        // 已经过了就顺延到明天
        if (cal.timeInMillis <= System.currentTimeMillis()) cal.add(java.util.Calendar.DAY_OF_MONTH, 1)
        tempBlockUntil(context, pkg, cal.timeInMillis, by)
    }

    fun clearTempBlock(context: Context, pkg: String, by: String = "家长") {
        try {
            val obj = tempBlocksRaw(context)
            // An absent package writes nothing and adds no "unblock" history record.
            if (!obj.has(pkg)) return
            obj.remove(pkg)
            prefs(context).edit().putString(KEY_TEMP_BLOCKS, obj.toString()).apply()
            val entry = JSONObject().put("pkg", pkg).put("action", "unblock").put("by", by)
                .put("at", System.currentTimeMillis()).put("until", 0)
            appendTempHistory(context, entry)
        } catch (e: Exception) { /* ignore */ }
    }

    /**
     * Unparsable stored JSON is treated as an empty object, so the next write replaces it.
     */
    private fun tempBlocksRaw(context: Context) =
        try { JSONObject(prefs(context).getString(KEY_TEMP_BLOCKS, "{}")!!) } catch (e: Exception) { JSONObject() }

    /** 返回未过期的临时禁用表；untilMs=0 仍有效（直到手动清除） */
    fun tempBlocks(context: Context): Map<String, Long> {
        val now = System.currentTimeMillis()
        val obj = tempBlocksRaw(context)
        val out = mutableMapOf<String, Long>()
        obj.keys().asSequence().toList().forEach { pkg ->
            val until = obj.optLong(pkg)
            // Expired entries are only hidden here. They remain stored until
            // cleanExpiredTempBlocks removes them.
            if (until == 0L || until > now) out[pkg] = until
        }
        return out
    }

    fun isTempBlocked(context: Context, pkg: String): Boolean = tempBlocks(context).containsKey(pkg)

    fun tempBlockUntilOf(context: Context, pkg: String): Long? = tempBlocks(context)[pkg]

    /** 清掉所有已过期的临时禁用项，返回清掉的 pkg 列表 */
    fun cleanExpiredTempBlocks(context: Context): List<String> {
        val out = mutableListOf<String>()
        val obj = tempBlocksRaw(context)
        val now = System.currentTimeMillis()
        // Keys are copied into a list first, so removing entries from obj inside the loop is
        // allowed.
        obj.keys().asSequence().toList().forEach { pkg ->
            val until = obj.optLong(pkg)
            // An expiry of 0 never counts as expired, and each expired entry gets its own "expire"
            // history record from "system".
            if (until != 0L && until <= now) {
                out.add(pkg)
                obj.remove(pkg)
                val entry = JSONObject().put("pkg", pkg).put("action", "expire")
                    .put("by", "system").put("at", now).put("until", until)
                appendTempHistory(context, entry)
            }
        }
        // The map is written back only when something was removed.
        if (out.isNotEmpty()) {
            prefs(context).edit().putString(KEY_TEMP_BLOCKS, obj.toString()).apply()
        }
        return out
    }

    private fun appendTempHistory(context: Context, entry: JSONObject) {
        try {
            val arr = JSONArray(prefs(context).getString(KEY_TEMP_HISTORY, "[]")!!)
            arr.put(entry)
            // 只保留最近 50 条
            val trimmed = JSONArray()
            // The log keeps at most 50 entries. For example, 51 entries give start 1, which drops
            // the oldest.
            val start = (arr.length() - 50).coerceAtLeast(0)
            for (i in start until arr.length()) trimmed.put(arr.get(i))
            prefs(context).edit().putString(KEY_TEMP_HISTORY, trimmed.toString()).apply()
        } catch (e: Exception) { /* ignore */ }
    }

    fun tempHistory(context: Context): JSONArray =
        try { JSONArray(prefs(context).getString(KEY_TEMP_HISTORY, "[]")!!) } catch (e: Exception) { JSONArray() }

    /**
     * 该包按"现在"是否允许运行：临时禁用优先 → 临时放行 → 总开关 → 可用性策略。
     */
    fun isAllowedNow(context: Context, pkg: String): Boolean {
        // A temporary block wins even over a temporary allowance for the same package. When the
        // switch is off, everything not temporarily blocked is allowed.
        if (isTempBlocked(context, pkg)) return false     // 临时禁用，最优先
        if (isTempAllowed(context, pkg)) return true      // 家长临时放行，优先于策略
        if (!isEnabled(context)) return true              // 总开关关则全放行
        // 可用性策略
        return when (policyOf(context, pkg)) {
            POLICY_ALWAYS -> true
            POLICY_BLOCKED -> false
            // study_only is allowed exactly when the clock is inside the window. free_only is the
            // inverse.
            POLICY_STUDY_ONLY -> isBlockedNow(context)    // 仅学习时段可用
            else -> !isBlockedNow(context)                // POLICY_FREE_ONLY：学习时段不可用
        }
    }

    /** 拦截提示文案：临时禁用优先于策略 */
    fun blockNotice(context: Context, pkg: String, label: String): String {
        // This only builds text and does not itself decide whether the package is blocked. An
        // expiry of 0 produces the manual-release message.
        tempBlockUntilOf(context, pkg)?.let { until ->
            return if (until == 0L) "「$label」已被家长临时禁用，需要家长解除后才能使用"
            else "「$label」已被家长临时禁用，${clockOf(until)} 后自动恢复"
        }
        // With the switch off, and no temporary block, the message is empty.
        if (!isEnabled(context)) return ""                // 总开关关，无拦截提示
        return when (policyOf(context, pkg)) {
            POLICY_BLOCKED -> "「$label」已被家长设为始终不可用"
            // nextWindowStart returns a Long, so the epoch-milliseconds overload of clockOf
            // formats it. blockEnd returns an Int, so it uses the minute-of-day overload.
            POLICY_STUDY_ONLY -> "「$label」只能在学习时段（${windowText(context)}）使用，${clockOf(nextWindowStart(context))} 开始可用"
            else -> "现在是学习时段（${windowText(context)}），「$label」要等到 ${clockOf(blockEnd(context))} 之后才能玩"
        }
    }

    /**
     * Formats an epoch-millisecond timestamp as the local hour and minute.
     */
    private fun clockOf(ms: Long): String {
        val cal = java.util.Calendar.getInstance(); cal.timeInMillis = ms
        return String.format("%02d:%02d", cal.get(java.util.Calendar.HOUR_OF_DAY), cal.get(java.util.Calendar.MINUTE))
    }

    /**
     * Example: a minute of day of 1260 becomes "21:00".
     */
    private fun clockOf(minuteOfDay: Int): String =
        String.format("%02d:%02d", minuteOfDay / 60, minuteOfDay % 60)

    /**
     * Always returns a time strictly after now. For example, with start 480 at 09:00, it returns
     * tomorrow's 08:00.
     */
    private fun nextWindowStart(context: Context): Long {
        val cal = java.util.Calendar.getInstance()
        cal.set(java.util.Calendar.HOUR_OF_DAY, blockStart(context) / 60)
        cal.set(java.util.Calendar.MINUTE, blockStart(context) % 60)
        cal.set(java.util.Calendar.SECOND, 0)
        cal.set(java.util.Calendar.MILLISECOND, 0)
        if (cal.timeInMillis <= System.currentTimeMillis()) cal.add(java.util.Calendar.DAY_OF_MONTH, 1)
        return cal.timeInMillis
    }

    /**
     * 应用管控状态快照：临时禁用表、study_only 包、显式策略、执法状态和临时禁用历史。
     */
    fun appControlState(context: Context): JSONObject {
        // paused lists only unexpired blocks, including those with 0. study_blocked lists only
        // explicitly set study_only packages, sorted by name.
        val paused = JSONObject()
        tempBlocks(context).forEach { (pkg, until) -> paused.put(pkg, until) }
        val arr = JSONArray()
        // study_blocked = 显式设为 study_only 的包（按包名排序）
        val study = explicitPolicies(context)
        study.keys().asSequence().toList()
            .filter { study.optString(it) == POLICY_STUDY_ONLY }
            .sorted()
            .forEach { arr.put(it) }
        return JSONObject()
            .put("paused", paused)
            .put("study_blocked", arr)
            .put("policies", allPolicies(context))
            .put("enforce", enforcementState(context))
            .put("temp_history", tempHistory(context))
    }

    // ===== 儿童桌面开关（默认关） =====
    fun kidHomeOn(context: Context): Boolean = prefs(context).getBoolean(KEY_KID_HOME, false)
    fun setKidHome(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean(KEY_KID_HOME, on).apply()

    /**
     * The wizard and guide flags all default to false, and the wizard step defaults to 0.
     */
    fun wizardActive(context: Context): Boolean = prefs(context).getBoolean(KEY_WIZARD_ACTIVE, false)
    fun setWizardActive(context: Context, active: Boolean) =
        prefs(context).edit().putBoolean(KEY_WIZARD_ACTIVE, active).apply()

    /** 一次性向导是否已完成 */
    fun setupDone(context: Context): Boolean = prefs(context).getBoolean(KEY_SETUP_DONE, false)
    fun setupMode(context: Context): String = prefs(context).getString(KEY_SETUP_MODE, "") ?: ""
    /**
     * Marking setup done also records the mode and clears the wizard-active flag in the same edit.
     */
    fun setSetupDone(context: Context, mode: String) =
        prefs(context).edit().putBoolean(KEY_SETUP_DONE, true).putString(KEY_SETUP_MODE, mode)
            .putBoolean(KEY_WIZARD_ACTIVE, false).apply()

    /** 向导当前步（默认 0） */
    fun wizardStep(context: Context): Int = prefs(context).getInt(KEY_WIZARD_STEP, 0)
    fun setWizardStep(context: Context, step: Int) =
        prefs(context).edit().putInt(KEY_WIZARD_STEP, step).apply()
    /**
     * Resets the wizard to step 0 and activates it. The setup-done flag is left unchanged.
     */
    fun restartWizard(context: Context) =
        prefs(context).edit().putInt(KEY_WIZARD_STEP, 0).putBoolean(KEY_WIZARD_ACTIVE, true).apply()

    /** 引导完成标志 */
    fun guideAutostartDone(context: Context): Boolean =
        prefs(context).getBoolean(KEY_GUIDE_AUTOSTART, false)
    fun markGuideAutostartDone(context: Context) =
        prefs(context).edit().putBoolean(KEY_GUIDE_AUTOSTART, true).apply()
    fun guideApplockDone(context: Context): Boolean =
        prefs(context).getBoolean(KEY_GUIDE_APPLOCK, false)
    fun markGuideApplockDone(context: Context) =
        prefs(context).edit().putBoolean(KEY_GUIDE_APPLOCK, true).apply()

    /** 接管是否已完成（一次性标志） */
    fun takeoverDone(context: Context): Boolean = prefs(context).getBoolean(KEY_TAKEOVER_DONE, false)
    fun setTakeoverDone(context: Context) =
        prefs(context).edit().putBoolean(KEY_TAKEOVER_DONE, true).apply()

    /**
     * These keys are compile-time constants, so declaring them after the methods that use them is
     * fine.
     */
    private const val KEY_GUIDE_AUTOSTART = "guide_autostart_done"
    private const val KEY_GUIDE_APPLOCK = "guide_applock_done"
    private const val KEY_WIZARD_ACTIVE = "wizard_active"
    private const val KEY_WIZARD_STEP = "wizard_step"
    private const val KEY_SETUP_DONE = "setup_done"
    private const val KEY_SETUP_MODE = "setup_mode"
    private const val KEY_KID_HOME = "kid_home_on"
    private const val KEY_TAKEOVER_DONE = "takeover_done"
}
