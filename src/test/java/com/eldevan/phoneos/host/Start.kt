/*
 * Runs the app interactively inside Robolectric. It can make the app device owner, opens its
 * launcher activity, then loops: print and save the current screen, read one stdin line, dispatch
 * its first word, and settle. A command that throws prints its message and the loop continues. End
 * of input or quit stops the loop.
 */
package com.eldevan.phoneos.host

import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import com.eldevan.phoneos.admin.PolicyController
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start: the device (with -Downer=true provisioned with this app as its device
 * owner) launches the launcher activity from the manifest, then takes commands from stdin:
 * tap <text>, type <text> (or type <n> <text>, into the n-th field), back, wait <seconds>,
 * install <package> [label], open <package>, home, boot, quit. After each it prints the screen's
 * text and writes its PNG to target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val host = Host { println(it) }
        val app = host.app
        // Any value other than the exact string "true" leaves the device without an owner.
        if (System.getProperty("owner") == "true")
            shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(PolicyController.admin(app))
        host.open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        host.settle()
        val input = System.`in`.bufferedReader()
        var shot = 0
        while (true) {
            // The shot counter rises on every pass, so each screen gets its own numbered PNG,
            // starting at 0 for the launch screen.
            show(host, shot++)
            print("> ")
            // readLine returns null at end of input, which ends the session like quit.
            val line = input.readLine()?.trim() ?: break
            // A line with no space gives an empty argument, so "home" and "quit" need none.
            val arg = line.substringAfter(' ', "")
            try {
                // In the type command, a numeric first word picks a field counted from 1. "type 2
                // abc" writes abc into field index 1, while "type abc" or "type hello world" fills
                // the first empty field with the whole argument.
                when (line.substringBefore(' ')) {
                    "tap" -> host.tap(arg)
                    "type" -> arg.substringBefore(' ', "").toIntOrNull()
                        .let { n -> if (n != null) host.type(arg.substringAfter(' '), n - 1) else host.type(arg) }
                    "back" -> host.dialog()?.dismiss() ?: host.top?.onBackPressed()
                    "wait" -> { val end = System.currentTimeMillis() + arg.toLong() * 1000; host.settle(Long.MAX_VALUE) { System.currentTimeMillis() > end } }
                    "install" -> { host.installApp(arg.substringBefore(' '), arg.substringAfter(' ')); host.comeBack() }
                    "open" -> host.front(arg)
                    "home" -> host.home()
                    "boot" -> app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
                    "quit" -> break
                    else -> println("? tap|type|back|wait|install|open|home|boot|quit")
                }
            } catch (e: Exception) { println("! " + e.message) }
            // Settling after every command runs the activities, services and installs it started
            // before the next screen is printed.
            host.settle()
        }
    }

    /**
     * Prints the top activity's class and screen text, then draws the activity and any showing
     * dialog into one PNG.
     */
    private fun show(host: Host, shot: Int) {
        println("===== " + host.top?.javaClass?.simpleName + " =====")
        print(host.screen())
        val views = listOfNotNull(host.top?.window?.decorView, host.dialog()?.window?.decorView)
        if (views.isEmpty()) return
        // The bitmap takes the activity window's size, clamped to at least 1×1 because
        // createBitmap rejects a zero width or height.
        val bmp = Bitmap.createBitmap(maxOf(views[0].width, 1), maxOf(views[0].height, 1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)
        for (v in views) {
            // Each view is centred on the bitmap, so a smaller dialog is drawn over the middle of
            // the activity.
            canvas.save(); canvas.translate((bmp.width - v.width) / 2f, (bmp.height - v.height) / 2f); v.draw(canvas); canvas.restore()
        }
        val file = File("target/screens/$shot.png").apply { parentFile.mkdirs() }
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("(画面) $file")
    }
}
