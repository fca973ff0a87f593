/*
 * The parent PIN screen over Config. Mode "setup" takes a 6-digit PIN twice plus a security
 * question and answer; any other mode verifies the PIN and sets Config.parentUnlocked, and its
 * "忘记密码" page checks the answer and sets a new PIN. On success the screen finishes back to its
 * caller when the extra "stay" is true, otherwise it opens the parent page. Views are built in code.
 */
package com.eldevan.phoneos

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.eldevan.phoneos.data.Config

class LockActivity : Activity() {

    private lateinit var root: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFFF5F6F8.toInt())
            setPadding(dp(24), dp(28), dp(24), dp(16))
        }
        setContentView(root)
        // Without a stored PIN there is nothing to verify, so setup is shown.
        if (intent.getStringExtra("mode") == "setup" || !Config.hasPin(this)) showSetup() else showVerify()
    }

    private fun showSetup() {
        page("设置家长密码")
        val pin = field("6 位数字密码", true)
        val again = field("再输入一次", true)
        val question = field("安全问题（如：我的小学叫什么）", false)
        val answer = field("答案", false)
        button("保存") {
            when {
                !validPin(pin) -> toast("密码必须是 6 位数字")
                pin.text.toString() != again.text.toString() -> toast("两次输入的密码不一致")
                question.text.isBlank() || answer.text.isBlank() -> toast("请填写安全问题和答案")
                else -> {
                    Config.setPin(this, pin.text.toString(), question.text.toString().trim(), answer.text.toString())
                    toast("家长密码已设置")
                    done()
                }
            }
        }
    }

    private fun showVerify() {
        page("输入家长密码")
        val pin = field("6 位数字密码", true)
        button("确定") {
            if (Config.verifyPin(this, pin.text.toString())) { Config.parentUnlocked = true; done() }
            else { pin.setText(""); toast("密码不对") }
        }
        button("忘记密码") { showRecover() }
    }

    private fun showRecover() {
        page("找回家长密码")
        root.addView(TextView(this).apply {
            text = "安全问题：" + Config.pinQuestion(this@LockActivity); textSize = 15f
            setTextColor(0xFF444444.toInt()); setPadding(0, dp(8), 0, dp(4))
        })
        val answer = field("答案", false)
        val pin = field("新的 6 位数字密码", true)
        button("重设密码") {
            when {
                !Config.verifyAnswer(this, answer.text.toString()) -> toast("答案不对")
                !validPin(pin) -> toast("密码必须是 6 位数字")
                else -> {
                    Config.updatePin(this, pin.text.toString())
                    Config.parentUnlocked = true
                    toast("密码已重设")
                    done()
                }
            }
        }
    }

    private fun done() {
        if (!intent.getBooleanExtra("stay", false)) startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private fun validPin(e: EditText) = e.text.toString().matches(Regex("\\d{6}"))

    private fun page(title: String) {
        root.removeAllViews()
        root.addView(TextView(this).apply {
            text = title; textSize = 22f; setTypeface(null, Typeface.BOLD); setTextColor(0xFF1A1A1A.toInt())
        })
    }

    private fun field(hint: String, secret: Boolean) = EditText(this).apply {
        this.hint = hint
        inputType = if (secret) InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            else InputType.TYPE_CLASS_TEXT
        root.addView(this)
    }

    private fun button(label: String, run: () -> Unit) = root.addView(Button(this).apply {
        text = label; isAllCaps = false; setOnClickListener { run() }
    })

    private fun toast(msg: String) { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
