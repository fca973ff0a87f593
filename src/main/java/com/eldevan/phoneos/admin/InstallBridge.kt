/*
 * Holds the shared contract for the install broadcasts: action names, extra keys and a permission
 * string used by requesting apps and by InstallBridgeReceiver. reportResult is how results go
 * back. It sends each result as a separate explicit broadcast to every package in resultTargets.
 */
package com.eldevan.phoneos.admin

import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * OS 侧静默安装桥接器的契约：广播 action、Extra 键和结果回传。
 *
 * 协议交互流程：
 *   - 乙方→OS：发广播 ACTION_INSTALL_REQUEST（含 apk 下载地址、包名、SHA-256、版本号）
 *   - OS→本机：后台服务下载并安装
 *   - OS→乙方：发广播 ACTION_INSTALL_RESULT 回传结果（成功/失败）
 */
object InstallBridge {

    /** 请求安装：乙方发此广播给 OS 触发静默安装。 */
    const val ACTION_INSTALL_REQUEST =
        "com.eldevan.phoneos.action.INSTALL_REQUEST"

    /** 安装结果：OS 通过此广播把结果回传给乙方。 */
    const val ACTION_INSTALL_RESULT =
        "com.eldevan.phoneos.action.INSTALL_RESULT"

    /** 安装状态：系统安装器回调的状态广播。 */
    const val ACTION_INSTALL_STATUS =
        "com.eldevan.phoneos.action.INSTALL_STATUS"

    /** 结果广播的接收包名：OS 把安装结果定向送达这些应用。 */
    private val resultTargets = listOf(
        "com.eldevan.store",
        "com.eldevan.talk"
    )

    // ---- 广播 Extra 键 ----

    /** 安装包下载地址 */
    const val EXTRA_APK_URL = "EXTRA_APK_URL"

    /** 应用包名 */
    const val EXTRA_PKG_NAME = "EXTRA_PKG_NAME"

    /** SHA-256 校验值 */
    const val EXTRA_SHA256 = "EXTRA_SHA256"

    /** 版本号 */
    const val EXTRA_VERCODE = "EXTRA_VERCODE"

    /** 安装是否成功 */
    const val EXTRA_SUCCESS = "EXTRA_SUCCESS"

    /** 失败原因（有值时才带上） */
    const val EXTRA_ERROR = "EXTRA_ERROR"

    /** 安装请求相关的权限名 */
    const val PERMISSION =
        "com.eldevan.phoneos.permission.INSTALL"

    private const val TAG = "InstallBridge"

    /**
     * OS 安装完成后调用，把结果回传给乙方。
     *
     * 只发给 [resultTargets] 中的应用。
     */
    fun reportResult(
        context: Context,
        pkg: String,
        success: Boolean,
        error: String?
    ) {
        Log.i(TAG, "安装结果: pkg=$pkg success=$success error=$error")
        for (target in resultTargets) {
            // setPackage limits delivery to that one app, so a new receiver of results must be
            // added to resultTargets to hear anything.
            val intent = Intent(ACTION_INSTALL_RESULT).setPackage(target)
            intent.putExtra(EXTRA_PKG_NAME, pkg)
            intent.putExtra(EXTRA_SUCCESS, success)
            // EXTRA_ERROR is omitted for null or blank text, so a receiver should read a missing
            // extra as "no reason given", which is also the case on success, where error is null.
            if (!error.isNullOrBlank()) {
                intent.putExtra(EXTRA_ERROR, error)
            }
            context.sendBroadcast(intent)
        }
    }
}
