/*
 * The device's link to the parent's server. The companion keeps the server address, the device
 * code and secret from registration, and a queue of events in its own preferences. While its
 * "enabled" switch is on, the service syncs every few seconds on a worker thread: it registers if
 * needed, posts the queued events with Config.appControlState, and runs each parent command the
 * answer carries, queueing a "command_result" event for the next sync. Expired temporary blocks
 * are cleared on every round.
 */
package com.eldevan.phoneos.remote

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.eldevan.phoneos.R
import com.eldevan.phoneos.admin.PolicyController
import com.eldevan.phoneos.data.Config
import com.eldevan.phoneos.guard.AppGuardService
import com.eldevan.phoneos.takeover.TakeoverManager
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * All sync logic lives in the companion and takes a Context, so it runs without a service
 * instance. The instance only owns the worker thread and the foreground notification.
 */
class RemoteLinkService : Service() {

    companion object {
        private const val TAG = "RemoteLinkService"
        private const val PREFS = "remote_link"
        private const val KEY_SERVER = "server_url"
        private const val KEY_DEVICE = "device_code"
        private const val KEY_EVENTS = "events"
        private const val NOTIFICATION_ID = 600
        private const val CHANNEL_ID = "remote"
        /** Pause between two syncs. */
        private const val SYNC_MS = 3_000L
        /** Guards the event queue, which the UI and the sync thread both change. */
        private val lock = Any()

        /**
         * One preferences file holds the server address, device code, secret, paired flag,
         * "enabled" switch and event queue.
         */
        fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        /** Trailing slashes are dropped so callers can append "/api/...". */
        fun serverUrl(ctx: Context): String =
            (prefs(ctx).getString(KEY_SERVER, null) ?: ctx.getString(R.string.default_server_url)).trimEnd('/')

        /**
         * The address is stored trimmed, and serverUrl also drops trailing slashes when it reads
         * it.
         */
        fun setServerUrl(ctx: Context, url: String) = prefs(ctx).edit().putString(KEY_SERVER, url.trim()).apply()

        /**
         * The worker checks this before each round, so switching it off ends the thread after the
         * current round and pause.
         */
        fun isEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean("enabled", false)

        fun deviceCode(ctx: Context): String? = prefs(ctx).getString(KEY_DEVICE, null)

        fun start(ctx: Context) {
            // Any exception here, such as the system refusing to start the service, is only
            // logged, so callers carry on.
            try { ctx.startForegroundService(Intent(ctx, RemoteLinkService::class.java)) }
            catch (e: Exception) { Log.w(TAG, "无法启动远程服务: ${e.message}") }
        }

        /** 向服务器注册本机，保存并返回 (设备码, secret)；失败返回 null。阻塞，需在后台线程调用。 */
        fun registerSync(ctx: Context): Pair<String, String>? = try {
            // Build.MODEL is sent as an empty string when it is null.
            val r = post(ctx, "/api/device/register", JSONObject().put("model", Build.MODEL ?: ""))
            // getString throws when a field is missing, so the whole call returns null and nothing
            // is saved.
            val code = r.getString("device_code"); val secret = r.getString("secret")
            prefs(ctx).edit().putString(KEY_DEVICE, code).putString("secret", secret).apply()
            code to secret
        } catch (e: Exception) { Log.w(TAG, "注册失败: ${e.message}"); null }

        /** 事件先进队列，下一次同步成功后才删除。 */
        fun queueEvent(ctx: Context, type: String, data: JSONObject) = synchronized(lock) {
            // The read, append and write happen under the lock, so an append cannot be lost to the
            // sync's trim. commit writes to disk before it returns.
            val arr = events(ctx)
            arr.put(JSONObject().put("type", type).put("data", data).put("at", System.currentTimeMillis()))
            prefs(ctx).edit().putString(KEY_EVENTS, arr.toString()).commit()
        }

        private fun events(ctx: Context): JSONArray =
            try { JSONArray(prefs(ctx).getString(KEY_EVENTS, "[]")!!) } catch (e: Exception) { JSONArray() }

        /** One round: register if needed, send events and state, run the returned commands. */
        fun syncOnce(ctx: Context) {
            // Expired blocks are queued before registration is tried, so they wait in the queue
            // even when this round ends early.
            for (pkg in Config.cleanExpiredTempBlocks(ctx)) queueEvent(ctx, "temp_block_expired", JSONObject().put("pkg", pkg))
            // Without a device code, registration runs first. If it fails, the round ends and the
            // queue is kept for the next round.
            if (deviceCode(ctx) == null && registerSync(ctx) == null) return
            // Only the snapshot is taken under the lock, so queueEvent is not held up while the
            // network call runs.
            val sent = synchronized(lock) { events(ctx) }
            val body = JSONObject().put("device_code", deviceCode(ctx))
                .put("secret", prefs(ctx).getString("secret", "")).put("events", sent)
                .put("state", Config.appControlState(ctx))
            // If post throws, syncOnce exits before the queue is trimmed, so the same events are
            // sent again in the next round.
            val answer = post(ctx, "/api/device/sync", body)
            synchronized(lock) {
                // Only the events that were sent are dropped; ones queued meanwhile stay.
                val now = events(ctx); val rest = JSONArray()
                // This relies on events only being appended while the call is in flight. For
                // example, 3 events sent and 5 now stored keeps indices 3 and 4.
                for (i in sent.length() until now.length()) rest.put(now.get(i))
                prefs(ctx).edit().putString(KEY_EVENTS, rest.toString()).commit()
            }
            // An answer with no "commands" array runs nothing.
            val cmds = answer.optJSONArray("commands") ?: JSONArray()
            for (i in 0 until cmds.length()) {
                val cmd = cmds.getJSONObject(i)
                // A command that throws counts as failed, and the remaining commands still run.
                // Results go out with the next sync.
                val ok = try { runCommand(ctx, cmd) } catch (e: Exception) { Log.w(TAG, "指令失败", e); false }
                queueEvent(ctx, "command_result", JSONObject().put("id", cmd.opt("id"))
                    .put("type", cmd.optString("type")).put("ok", ok))
            }
        }

        /** 执行一条家长指令，返回是否成功。 */
        private fun runCommand(ctx: Context, cmd: JSONObject): Boolean {
            // optString gives "" when "pkg" is absent, which the block and allow cases reject.
            val pkg = cmd.optString("pkg")
            return when (val type = cmd.optString("type")) {
                "lock" -> { PolicyController.lockNow(ctx); true }
                "pause" -> { Config.setEnabled(ctx, false); true }
                "resume" -> { Config.setEnabled(ctx, true); true }
                "hide_app", "unhide_app", "uninstall_app", "app_policy" ->
                    TakeoverManager.remoteAction(ctx, type, pkg, cmd.optString("policy", null))
                "temp_block" -> {
                    // This return leaves runCommand with false, and nothing is blocked.
                    if (pkg.isEmpty()) return false
                    val minutes = cmd.optInt("minutes", 0)
                    val until = cmd.optString("until", "")
                    // A positive "minutes" wins over "until". An "until" of "7:05" blocks until
                    // hour 7, minute 5. With neither, tempBlockUntil gets 0L.
                    when {
                        minutes > 0 -> Config.tempBlockForMinutes(ctx, pkg, minutes)
                        until.matches(Regex("\\d{1,2}:\\d{2}")) -> Config.tempBlockUntilClock(ctx, pkg,
                            until.substringBefore(':').toInt(), until.substringAfter(':').toInt())
                        else -> Config.tempBlockUntil(ctx, pkg, 0L)
                    }
                    // The block is stored first, and then an app already in the foreground is sent
                    // its notice.
                    AppGuardService.kickIfForeground(pkg, Config.blockNotice(ctx, pkg, labelOf(ctx, pkg)))
                    true
                }
                "temp_unblock" -> { Config.clearTempBlock(ctx, pkg); true }
                "temp_allow" -> {
                    if (pkg.isEmpty()) return false
                    // "minutes" defaults to 30 when it is absent.
                    Config.tempAllow(ctx, pkg, cmd.optInt("minutes", 30)); true
                }
                else -> false
            }
        }

        /**
         * For a package that is not installed, getApplicationInfo throws and the package name is
         * used as the label.
         */
        private fun labelOf(ctx: Context, pkg: String): String = try {
            ctx.packageManager.getApplicationLabel(ctx.packageManager.getApplicationInfo(pkg, 0)).toString()
        } catch (_: Exception) { pkg }

        /** POSTs JSON and returns the JSON answer; a non-2xx answer throws. */
        private fun post(ctx: Context, path: String, body: JSONObject): JSONObject {
            // serverUrl has no trailing slash and every path starts with one, so the URL has
            // exactly one slash at the join.
            val c = URL(serverUrl(ctx) + path).openConnection() as HttpURLConnection
            try {
                c.connectTimeout = 10_000; c.readTimeout = 15_000
                c.requestMethod = "POST"; c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                // A 403, for example, throws IOException "HTTP 403". registerSync catches it;
                // syncOnce passes it to the worker loop.
                if (c.responseCode !in 200..299) throw java.io.IOException("HTTP ${c.responseCode}")
                return JSONObject(c.inputStream.bufferedReader().use { it.readText() })
            } finally { c.disconnect() }
        }
    }

    /**
     * The reference lets a repeated start reuse a live thread and lets onDestroy interrupt it.
     */
    @Volatile private var worker: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)
        nm?.createNotificationChannel(NotificationChannel(CHANNEL_ID, "远程管控", NotificationManager.IMPORTANCE_LOW))
        // The notification is posted on every start command, as a service started with
        // startForegroundService must do.
        startForeground(NOTIFICATION_ID, Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_install).setContentTitle("学习机")
            .setContentText("远程管控已开启").setOngoing(true).build())
        // A start command that arrives while the worker is alive does not create a second thread.
        if (worker?.isAlive != true) worker = Thread {
            while (isEnabled(this) && !Thread.currentThread().isInterrupted) {
                // A failed round is logged and the loop goes on to the next one.
                try { syncOnce(this) } catch (e: Exception) { Log.w(TAG, "同步失败: ${e.message}") }
                // An interrupt from onDestroy during the pause ends the loop.
                try { Thread.sleep(SYNC_MS) } catch (_: InterruptedException) { break }
            }
            // When the loop ends, for example after the switch is turned off, the service stops
            // itself.
            stopSelf()
        }.apply { start() }
        // START_STICKY asks the system to restart the service if it is killed.
        return START_STICKY
    }

    override fun onDestroy() {
        worker?.interrupt(); worker = null
        super.onDestroy()
    }
}
