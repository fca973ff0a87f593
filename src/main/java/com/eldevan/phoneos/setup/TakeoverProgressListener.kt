/*
 * Carries TakeoverManager's progress callbacks, which may arrive from the worker thread started in
 * runTakeover, onto the wizard's UI thread. Updates replace the progress text. Completion closes
 * the progress dialog, marks initialization done, shows the summary with any failures and
 * re-renders the wizard.
 */
package com.eldevan.phoneos.setup

import android.app.AlertDialog
import android.widget.TextView

import com.eldevan.phoneos.data.Config
import com.eldevan.phoneos.takeover.TakeoverManager

/** 一键初始化进度监听：把执行进度回写到向导的对话框文本，完成后标记初始化已完成并弹出结果。 */
internal class TakeoverProgressListener(
    private val activity: SetupWizardActivity,
    private val progressText: TextView,
    private val dialog: AlertDialog,
) : TakeoverManager.Progress {

    override fun onUpdate(text: String) {
        activity.runOnUiThread { progressText.text = text }
    }

    override fun onDone(summary: String, failed: List<String>) {
        activity.runOnUiThread {
            dialog.dismiss()
            // 不卡向导完成；有未成功项时提供「重试未成功项」重新扫描
            Config.setTakeoverDone(activity)
            AlertDialog.Builder(activity)
                .setTitle("初始化完成")
                .setMessage(summary + if (failed.isEmpty()) "" else "\n\n未成功：${failed.joinToString("、")}")
                .apply {
                    if (failed.isEmpty()) setPositiveButton("好的", null)
                    else {
                        // A retry runs a fresh scan and dialog rather than reusing the failed
                        // list.
                        setPositiveButton("重试未成功项") { _, _ -> activity.scanTakeoverCandidates() }
                        setNegativeButton("稍后再说", null)
                    }
                }
                .show()
            // Lets the initialization step show its tick and updates the finish button.
            activity.render()
        }
    }
}
