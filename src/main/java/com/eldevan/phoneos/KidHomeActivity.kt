/*
 * The child's home screen, set as Home by PolicyController.applyAsHome. It lists the launchable
 * apps; tapping one opens it only when Config.isAllowedNow, otherwise Config.blockNotice is shown.
 * The "家长" button leads through the parent PIN to MainActivity.
 */
package com.eldevan.phoneos

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.eldevan.phoneos.data.Config

class KidHomeActivity : Activity() {

    override fun onResume() {
        super.onResume()
        val list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFFF5F6F8.toInt())
            setPadding(dp(20), dp(28), dp(20), dp(16))
        }
        list.addView(TextView(this).apply {
            text = "学习机"; textSize = 22f; setTypeface(null, Typeface.BOLD); setTextColor(0xFF1A1A1A.toInt())
        })
        for ((pkg, label) in launchableApps(this)) {
            list.addView(Button(this).apply {
                text = label; isAllCaps = false
                // Apps that may not run now are dimmed but still answer a tap with their notice.
                alpha = if (Config.isAllowedNow(this@KidHomeActivity, pkg)) 1f else 0.5f
                setOnClickListener { open(pkg, label) }
            })
        }
        list.addView(Button(this).apply {
            text = "家长"; isAllCaps = false
            setOnClickListener { startActivity(Intent(this@KidHomeActivity, LockActivity::class.java)) }
        })
        setContentView(ScrollView(this).apply { addView(list) })
    }

    private fun open(pkg: String, label: String) {
        if (!Config.isAllowedNow(this, pkg)) {
            Toast.makeText(this, Config.blockNotice(this, pkg, label), Toast.LENGTH_LONG).show()
            return
        }
        packageManager.getLaunchIntentForPackage(pkg)?.let { startActivity(it) }
    }

    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    companion object {
        /** Launchable apps other than this one, as (package, label) sorted by label. */
        fun launchableApps(ctx: Context): List<Pair<String, String>> {
            val pm = ctx.packageManager
            return pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
                .map { it.activityInfo.packageName to it.loadLabel(pm).toString() }
                .filter { it.first != ctx.packageName }
                .distinctBy { it.first }
                .sortedBy { it.second }
        }
    }
}
