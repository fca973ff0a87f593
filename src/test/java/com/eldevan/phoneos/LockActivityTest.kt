/*
 * Robolectric tests of the PIN screen. The first fills the setup form directly through the view
 * tree and checks the stored PIN. The second drives recovery through Host, first with a wrong
 * answer and then the right one, and checks that the new PIN works and that the parent page opens.
 */
package com.eldevan.phoneos

import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.eldevan.phoneos.data.Config
import com.eldevan.phoneos.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LockActivityTest {
    /**
     * The content view's first child is the LinearLayout that LockActivity sets as its root.
     */
    private fun root(a: LockActivity) =
        (a.findViewById<android.view.ViewGroup>(android.R.id.content))!!.getChildAt(0) as LinearLayout

    @Test
    fun setupThenWrongPinRefused() {
        val ctx = RuntimeEnvironment.getApplication()
        val a = Robolectric.buildActivity(LockActivity::class.java,
            android.content.Intent(ctx, LockActivity::class.java).putExtra("mode", "setup").putExtra("stay", true)).setup().get()
        val r = root(a)
        // The fields come in the order they were added: PIN, repeat, question, answer.
        val fields = (0 until r.childCount).map { r.getChildAt(it) }.filterIsInstance<EditText>()
        listOf("123456", "123456", "宠物", "猫").forEachIndexed { i, s -> fields[i].setText(s) }
        (0 until r.childCount).map { r.getChildAt(it) }.filterIsInstance<Button>().first().performClick()
        // With "stay" true, done only finishes and does not open MainActivity.
        assertTrue(Config.hasPin(ctx)); assertTrue(a.isFinishing)
        assertFalse(Config.verifyPin(ctx, "654321"))
    }

    @Test
    fun recoveryNeedsTheAnswerThenSetsTheNewPin() {
        val host = Host()
        val ctx = host.app
        Config.setPin(ctx, "123456", "宠物", "猫"); Config.parentUnlocked = false; Config.setSetupDone(ctx, "soft")
        host.open(android.content.Intent(ctx, LockActivity::class.java)); host.settle()
        host.tap("忘记密码")
        assertTrue(host.screen().contains("安全问题：宠物"))
        // The answer is checked before the PIN, so the toast is "答案不对" even though the new PIN is
        // valid.
        host.type("狗"); host.type("654321"); host.tap("重设密码")
        assertEquals("答案不对", ShadowToast.getTextOfLatestToast())
        host.type("猫", 0); host.tap("重设密码")
        assertTrue(Config.verifyPin(ctx, "654321")); assertTrue(Config.parentUnlocked)
        host.settle()
        // Without "stay", done opens MainActivity.
        assertTrue(host.top is MainActivity)
    }
}
