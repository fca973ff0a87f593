/*
 * Each start of this service handles one remote install request. onStartCommand checks the extras,
 * goes foreground, and queues the work on a single background thread, so requests run one at a
 * time. The worker fetches the store catalog again, requires the requested URL to equal that
 * entry's apk_url, and streams the APK into cacheDir while hashing it. It commits the file through
 * PackageInstaller only when the digest matches the catalog sha256. Every failure ends in
 * InstallBridge.reportResult; the system's final outcome goes to InstallBridgeReceiver through the
 * PendingIntent passed to commit.
 */
package com.eldevan.phoneos.admin

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.IBinder
import android.util.Log
import com.eldevan.phoneos.R
import com.eldevan.phoneos.remote.RemoteLinkService
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * 学习机侧的应用安装服务：按远程指令下载并安装商店里的应用。
 *
 * 安装流程：
 *  1. 从 intent 取出下载地址、包名等安装信息，以前台服务方式运行。
 *  2. 拉取 `/api/store/apps` 目录，按 pkg 取出**目录里记录的 sha256 与下载地址**——
 *     安装信任锚只取自学生机**自己重新拉取的目录**，指令携带的 sha256 不参与校验。
 *  3. 下载 APK 到内部缓存盘，边下边算 SHA-256；与第 2 步的目录值校验，不一致绝不安装。
 *  4. 通过 [PackageInstaller.Session] 提交给系统安装，结果经 [InstallBridgeReceiver] 回报。
 */
class InstallService : Service() {

    /**
     * With one thread, a second request waits until the first has committed or failed.
     */
    private val executor = Executors.newSingleThreadExecutor()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called before any validation, so the notification is posted even when the request is
        // rejected just below.
        startForeground(NOTIFICATION_ID, buildNotification())
        val apkUrl = intent?.getStringExtra(InstallBridge.EXTRA_APK_URL)?.trim()
        val pkg = intent?.getStringExtra(InstallBridge.EXTRA_PKG_NAME)?.trim()
        val expectedSha = intent?.getStringExtra(InstallBridge.EXTRA_SHA256)?.trim()
        // Becomes -1 when the extra or the intent is missing; it is never checked, only logged and
        // forwarded to the status intent.
        val vercode = intent?.getIntExtra(InstallBridge.EXTRA_VERCODE, -1) ?: -1
        // Only the URL and the package are required, and a value that is blank after trimming
        // counts as missing; a null pkg is reported as an empty name.
        if (apkUrl.isNullOrEmpty() || pkg.isNullOrEmpty()) {
            InstallBridge.reportResult(this, pkg.orEmpty(), false, "安装信息不完整")
            // stopSelf(startId) stops the service only if no later start has arrived, so work
            // queued by a newer request keeps it alive.
            stopSelf(startId)
            return START_NOT_STICKY
        }
        executor.execute {
            try {
                downloadAndInstall(apkUrl, pkg, expectedSha, vercode)
            } catch (e: InstallException) {
                // InstallException messages are written to be shown directly, so they are passed
                // through unchanged.
                InstallBridge.reportResult(this, pkg, false, e.message ?: "安装没有完成")
            } catch (e: Exception) {
                Log.e(TAG, "安装失败: $pkg", e)
                // Any other failure is logged in full and reported with the generic message.
                InstallBridge.reportResult(this, pkg, false, "安装没有完成")
            } finally {
                stopSelf(startId)
            }
        }
        // 服务被杀后不重启
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // shutdownNow interrupts the running task and discards queued ones, and a discarded task
        // never reports a result.
        executor.shutdownNow()
        super.onDestroy()
    }

    /**
     * The order matters: catalog lookup, URL match, hash presence, download, hash compare,
     * install; each step throws InstallException to stop the chain.
     */
    private fun downloadAndInstall(urlText: String, pkg: String, expectedSha256: String?, vercode: Int) {
        // 校验基线取自学生机自己重新拉取的目录，
        // 指令携带的 expectedSha256 不参与校验。
        val catalogEntry = fetchCatalogEntry(pkg)
        // 下载地址必须与目录记录的完全一致，对不上目录就立刻拒装。
        if (catalogEntry.optString("apk_url") != urlText) {
            throw InstallException("应用来源不对，已停止安装")
        }
        // optString returns "" for a missing key, so an entry without sha256 is treated as not yet
        // listed.
        val authoritativeSha256 = catalogEntry.optString("sha256")
        if (authoritativeSha256.isEmpty()) {
            throw InstallException("这个应用还没有上架，先等等")
        }
        val file = File(cacheDir, "install_${System.currentTimeMillis()}.apk")
        try {
            // Any download error, including a redirect or HTTP failure, collapses into one
            // message; the hash check below sits outside this try.
            val actualSha256 = try {
                downloadToFile(urlText, file)
            } catch (e: Exception) {
                Log.e(TAG, "下载失败: $urlText", e)
                throw InstallException("下载失败，请稍后再试")
            }
            // 下载完校验完整性，与目录记录的 sha256 不一致绝不安装
            if (!actualSha256.equals(authoritativeSha256, ignoreCase = true)) {
                throw InstallException("下载的文件不完整，已停止安装")
            }
            // commit is asynchronous, so returning here means only that the install was submitted,
            // and no success is reported from this service.
            installApk(file, pkg, vercode)
            Log.i(TAG, "已提交系统安装: pkg=$pkg vercode=$vercode")
        } finally {
            // 无论成败都清理缓存文件
            file.delete()
        }
    }

    /**
     * 拉取商店目录并取出单个包的权威信息——只信学生机自己刚拉到的这份目录，
     * 不信指令随本次安装携带的 sha256/vercode。
     *
     * 拉不到目录（连接失败/超时/非 2xx）归为"连不上商店"；目录拉到了
     * 但里面没有这个包，归为"商店里没有这个应用"——两种都拒装，只是提示不同。
     */
    private fun fetchCatalogEntry(pkg: String): JSONObject {
        // The catalog is expected to be a JSON array of objects carrying pkg, apk_url and sha256.
        val catalogUrl = "${RemoteLinkService.serverUrl(this)}/api/store/apps"
        val json = try {
            val conn = openFollowingRedirects(catalogUrl)
            try {
                if (conn.responseCode !in 200..299) {
                    throw IOException("目录拉取失败")
                }
                conn.inputStream.bufferedReader().use { it.readText() }
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            Log.e(TAG, "商店目录不可达", e)
            throw InstallException("连不上商店服务，暂时不能安装")
        }
        // 目录能拉到却没有这个包：给出单独的提示
        val entries = JSONArray(json)
        for (i in 0 until entries.length()) {
            val e = entries.getJSONObject(i)
            // If pkg appears more than once, the first entry wins.
            if (e.optString("pkg") == pkg) return e
        }
        throw InstallException("商店里没有这个应用")
    }

    /** 流式下载 + 边写边算 SHA-256 —— 一趟完成，不为校验再读一遍文件。
     *  手动跟随重定向：HttpURLConnection 不跨协议（http→https）自动跟随。 */
    private fun downloadToFile(urlText: String, target: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val conn = openFollowingRedirects(urlText)
        conn.inputStream.use { input ->
            FileOutputStream(target).use { output ->
                val buffer = ByteArray(BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    digest.update(buffer, 0, read)
                }
            }
        }
        // Each byte becomes two lowercase hex digits, for example byte -1 gives "ff", so a 32-byte
        // digest gives 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** 打开连接，手动跟随重定向（最多 MAX_REDIRECTS 次），非 2xx 结果抛 IOException */
    private fun openFollowingRedirects(urlText: String): HttpURLConnection {
        var url = URL(urlText)
        var redirects = 0
        while (true) {
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            // Automatic following is turned off so every hop goes through this loop, including
            // http→https switches.
            conn.instanceFollowRedirects = false
            when (conn.responseCode) {
                in 200..299 -> return conn
                in 300..399 -> {
                    val location = conn.getHeaderField("Location")
                    conn.disconnect()
                    // redirects is incremented before the comparison, so with MAX_REDIRECTS 5 the
                    // sixth redirect fails: at most 6 requests in total.
                    if (location.isNullOrEmpty() || ++redirects > MAX_REDIRECTS) {
                        throw IOException("下载地址无效")
                    }
                    url = URL(url, location)
                }
                else -> {
                    // Covers 1xx, 4xx and 5xx codes.
                    throw IOException("下载失败（${conn.responseCode}）")
                }
            }
        }
    }

    /** 经 PackageInstaller.Session 提交安装，
     *  配合 [InstallBridgeReceiver] 接住系统回传的结果。 */
    private fun installApk(file: File, pkg: String, vercode: Int) {
        val installer = packageManager.packageInstaller
        val sessionId = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL),
        )
        // The session writes a single base.apk sized to the file, and fsync ensures the bytes are
        // persisted before commit. A session that fails before its commit is abandoned.
        installer.openSession(sessionId).use { session ->
            try {
                file.inputStream().use { input ->
                    session.openWrite("base.apk", 0, file.length()).use { output ->
                        input.copyTo(output)
                        output.flush()
                        session.fsync(output)
                    }
                }
                val statusIntent = Intent(this, InstallBridgeReceiver::class.java).apply {
                    action = InstallBridge.ACTION_INSTALL_STATUS
                    putExtra(InstallBridge.EXTRA_PKG_NAME, pkg)
                    putExtra(InstallBridge.EXTRA_VERCODE, vercode)
                }
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                // pkg and vercode travel in the intent so the receiver can tell which install the
                // returned status belongs to. The session id as request code gives each commit its
                // own PendingIntent, so FLAG_UPDATE_CURRENT cannot overwrite the extras of an
                // earlier install that is still pending.
                val sender = PendingIntent.getBroadcast(this, sessionId, statusIntent, flags)
                session.commit(sender.intentSender)
            } catch (e: Exception) {
                session.abandon()
                throw e
            }
        }
    }

    private fun buildNotification(): Notification {
        ensureChannel(this)
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_install)
            .setContentTitle("学习机")
            .setContentText("正在为孩子准备新应用，请稍等…")
            .setOngoing(true)
            .build()
    }

    /** 可直接展示给家长的安装异常（区别于需要默认提示的意外异常） */
    private class InstallException(message: String) : Exception(message)

    companion object {
        private const val TAG = "InstallService"
        private const val NOTIFICATION_ID = 500

        private const val CONNECT_TIMEOUT_MS = 15_000
        private const val READ_TIMEOUT_MS = 60_000
        private const val MAX_REDIRECTS = 5
        private const val BUFFER_SIZE = 64 * 1024

        const val CHANNEL_ID = "install"
        private const val CHANNEL_NAME = "应用安装"

        /**
         * This is a no-op when the channel already exists, so it can be called before every
         * notification; IMPORTANCE_LOW keeps the notification silent.
         */
        fun ensureChannel(context: Context) {
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW),
                )
            }
        }
    }
}
